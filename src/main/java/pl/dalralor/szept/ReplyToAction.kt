/*
 * Makes the bound message the reply target and clears editing, the reverse of what EditAction
 * does.
 */
package pl.dalralor.szept

import androidx.compose.runtime.MutableState

class ReplyToAction(private val message: Message, private val replyToState: MutableState<Message?>, private val editingState: MutableState<Message?>) {
    operator fun invoke() {
        replyToState.value = message
        editingState.value = null
    }
}
