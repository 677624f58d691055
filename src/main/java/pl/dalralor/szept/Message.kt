package pl.dalralor.szept

import org.json.JSONObject

data class Message(
    val id: String,
    val contactId: String?,         // kontakt 1:1
    var text: String,               // treść
    val isMine: Boolean,
    val sentAt: Long,
    var status: Int = 0,            // 0 oczekuje, 1 wysłano, 2 doręczono, 3 błąd, 4 przeczytano
    var attachmentFile: String? = null,
    var attW: Int = 0,
    var attH: Int = 0,
    var expiresAt: Long? = null,    // znika po tym czasie
    val groupId: String? = null,    // wpis w grupie
    val senderId: String? = null,   // id nadawcy w grupie
    var kind: String = TEXT,        // text / image / file / audio
    var replyTo: String? = null,    // id wiadomości, na którą odpowiadamy
    var reactions: String = "{}",   // json {"id_reagującego": "emoji"}
    var editedAt: Long? = null,     // null — nieedytowana
    var deleted: Boolean = false,   // treść usunięta
    var fileName: String? = null,   // plik
    var mime: String? = null,
    var duration: Double = 0.0      // głosówka
) {
    /**
     * TEXT and any unrecognised kind count as having no attachment.
     */
    val hasAttachment get() = kind == IMAGE || kind == FILE || kind == AUDIO

    /** Notatka grupowa — tekstowy wpis w grupie bez nadawcy, nie nasz. */
    val isNote: Boolean get() = groupId != null && senderId == null && !isMine && kind == TEXT

    /**
     * A malformed reactions string yields an empty map instead of throwing.
     */
    fun reactionMap(): Map<String, String> = try {
        val j = JSONObject(reactions)
        j.keys().asSequence().associateWith { j.getString(it) }
    } catch (_: Exception) {
        emptyMap()
    }

    /**
     * Each sender keeps at most one reaction: a new emoji replaces the old one, and null removes
     * it.
     */
    fun withReaction(sender: String, emoji: String?) {
        val j = JSONObject(reactions)
        if (emoji == null) j.remove(sender) else j.put(sender, emoji)
        reactions = j.toString()
    }

    fun summary(): String = when {
        // Deleted is checked first, so a deleted message never shows its kind, file name or text.
        deleted -> Strings.get(R.string.message_deleted)
        kind == IMAGE -> Strings.get(R.string.summary_photo)
        kind == FILE -> Strings.get(R.string.summary_file, fileName ?: Strings.get(R.string.file_lower))
        kind == AUDIO -> Strings.get(R.string.summary_voice, durationLabel(duration))
        else -> text
    }

    companion object {
        const val PENDING = 0
        const val SENT = 1
        const val DELIVERED = 2
        const val FAILED = 3
        const val READ = 4

        /**
         * These are the values stored in kind. Anything else is treated as plain text by summary
         * and hasAttachment.
         */
        const val TEXT = "text"
        const val IMAGE = "image"
        const val FILE = "file"
        const val AUDIO = "audio"
    }
}
