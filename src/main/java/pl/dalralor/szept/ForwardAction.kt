/*
 * Stores the bound message as the forward target when called, replacing any earlier one.
 */
package pl.dalralor.szept

import androidx.compose.runtime.MutableState

class ForwardAction(private val message: Message, private val forwardForState: MutableState<Message?>) {
    operator fun invoke() { forwardForState.value = message }
}
