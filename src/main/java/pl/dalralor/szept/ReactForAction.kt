/*
 * Stores the bound message in reactForState when called, replacing any earlier one.
 */
package pl.dalralor.szept

import androidx.compose.runtime.MutableState

class ReactForAction(private val message: Message, private val reactForState: MutableState<Message?>) {
    operator fun invoke() { reactForState.value = message }
}
