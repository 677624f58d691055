/*
 * Switches the composer to editing the bound message and copies its text into the draft.
 */
package pl.dalralor.szept

import androidx.compose.runtime.MutableState

class EditAction(private val message: Message, private val editingState: MutableState<Message?>, private val replyToState: MutableState<Message?>, private val draftState: MutableState<String>) {
    operator fun invoke() {
        editingState.value = message
        // Editing and replying stay mutually exclusive, as ReplyToAction clears editing.
        replyToState.value = null
        draftState.value = message.text
    }
}
