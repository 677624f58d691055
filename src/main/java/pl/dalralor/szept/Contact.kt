package pl.dalralor.szept

data class Contact(
    val id: String,                 // accountId
    var name: String,
    var identityKey: ByteArray,     // serialized long-term public key
    var verified: Boolean = false,
    var identityChanged: Boolean = false,  // key changed since first seen
    val createdAt: Long = System.currentTimeMillis(),
    var lastActivity: Long = System.currentTimeMillis(),
    var unread: Int = 0,
    var disappearAfter: Int = 0,    // 0 = off
    var fromUnknown: Boolean = false,
    var pinned: Boolean = false,
    var mutedUntil: Long = 0        // muted while this lies in the future
) {
    /**
     * Strictly after now, so a mutedUntil equal to now already counts as unmuted, and the default
     * 0 never mutes.
     */
    fun isMuted(now: Long = System.currentTimeMillis()): Boolean = mutedUntil > now
}
