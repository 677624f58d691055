package pl.dalralor.szept

import androidx.compose.runtime.MutableState

class ForwardAction(message: Message, forwardForState: MutableState<Message?>) {
    private val message = message
    private val forwardForState = forwardForState
    /**
     * This only records the message in state; nothing is sent here.
     */
    operator fun invoke() { forwardForState.value = message }
}
