package pl.dalralor.szept

import androidx.compose.runtime.MutableState

/** Takes the message being replied to: returns its id (null when none) and clears the state. */
fun consumeReply(replyTo: MutableState<Message?>): String? {
    val id = replyTo.value?.id
    replyTo.value = null
    return id
}
