package pl.dalralor.szept

import androidx.compose.runtime.MutableState

class ReactForAction(message: Message, reactForState: MutableState<Message?>) {
    private val message = message
    private val reactForState = reactForState
    /**
     * This only stores the message in state; no reaction is sent here.
     */
    operator fun invoke() { reactForState.value = message }
}
