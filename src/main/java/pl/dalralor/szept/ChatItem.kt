package pl.dalralor.szept

/**
 * A chat entry: either a 1:1 chat with a contact or a group chat.
 */
sealed class ChatItem(
    val key: String,          // "c:<contactId>" | "g:<groupId>"
    val lastActivity: Long,
    val pinned: Boolean,
    val name: String,
) {
    /**
     * Name is given by the caller; the "c:" prefix keeps keys distinct from groups.
     */
    class C(val c: Contact, name: String) :
        ChatItem("c:${c.id}", c.lastActivity, c.pinned, name)

    class G(val g: Group) :
        ChatItem("g:${g.id}", g.lastActivity, g.pinned, g.name)
}
