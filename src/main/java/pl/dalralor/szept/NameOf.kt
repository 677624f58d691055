package pl.dalralor.szept

/**
 * The author of [m] as shown in the chat: [you] for our own messages, the sender's name in a
 * group, otherwise the chat [title].
 */
fun nameOf(you: String, engine: Engine?, title: String, m: Message): String =
    if (m.isMine) you else engine?.let { senderName(it, m) } ?: title
