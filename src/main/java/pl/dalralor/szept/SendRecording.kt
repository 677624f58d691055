package pl.dalralor.szept

import androidx.compose.runtime.MutableState

/** Sends [clip] through the chat's audio send function, taking the pending reply with it. */
suspend fun sendRecording(
    onSendAudio: suspend (ByteArray, Double, String?) -> Unit,
    clip: Clip,
    replyTo: MutableState<Message?>,
) {
    onSendAudio(clip.data, clip.duration, consumeReply(replyTo))
}
