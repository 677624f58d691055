package pl.dalralor.szept

import androidx.compose.runtime.MutableState

class EditAction(message: Message, editingState: MutableState<Message?>, replyToState: MutableState<Message?>, draftState: MutableState<String>) {
    private val message = message
    private val editingState = editingState
    private val replyToState = replyToState
    private val draftState = draftState
    operator fun invoke() {
        editingState.value = message
        // Clearing reply mirrors ReplyToAction, so edit and reply modes exclude each other.
        replyToState.value = null
        // Any unsent draft is overwritten with the message text.
        draftState.value = message.text
    }
}
