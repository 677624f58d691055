/*
 * Holds a group conversation's members, timestamps, unread count and flags as mutable state.
 */
package pl.dalralor.szept

data class Group(
    val id: String,
    var name: String,
    var members: List<String>,
    val createdAt: Long = System.currentTimeMillis(),
    var lastActivity: Long = System.currentTimeMillis(),
    var unread: Int = 0,
    var disappearAfter: Int = 0,
    var left: Boolean = false,
    var pinned: Boolean = false,
    var mutedUntil: Long = 0,           // epoch-ms; muted while this is later than now
) {
    /**
     * Strict comparison means the group is already unmuted when now equals mutedUntil.
     */
    fun isMuted(now: Long = System.currentTimeMillis()): Boolean = mutedUntil > now
}
