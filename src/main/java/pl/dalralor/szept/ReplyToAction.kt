package pl.dalralor.szept

import androidx.compose.runtime.MutableState

class ReplyToAction(message: Message, replyToState: MutableState<Message?>, editingState: MutableState<Message?>) {
    private val message = message
    private val replyToState = replyToState
    private val editingState = editingState
    operator fun invoke() {
        replyToState.value = message
        // Clearing editing means this action never leaves reply and edit both set.
        editingState.value = null
    }
}
