/*
 * Stores contacts, groups and messages in a SQLite file under noBackupFilesDir, at schema version
 * 4. onCreate builds the base tables and then runs the same column helpers as onUpgrade, so new
 * and upgraded installs end with the same columns. Reads select a fixed column list (CCOLS, MCOLS,
 * GCOLS) and map it by index in private mappers, so each list and its mapper must change together.
 * Messages with a null group_id belong to a 1:1 chat keyed by contact_id, and group messages are
 * keyed by group_id. Writes increase the version flow so observers can reload.
 */
package pl.dalralor.szept

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray

/** Formats `sec` as m:ss. */
fun durationLabel(sec: Double): String {
    // toInt truncates, and minutes are not capped at 59: 125.9 gives 125, which prints "2:05", and
    // 3725.0 prints "62:05".
    val s = sec.toInt()
    return "%d:%02d".format(s / 60, s % 60)
}

/**
 * The version number 4 is what makes SQLiteOpenHelper choose between onCreate and onUpgrade with
 * the stored version.
 */
class Db(context: Context, name: String = "szept.db") :
    SQLiteOpenHelper(context, File(context.noBackupFilesDir, name).path, null, 4) {

    // sygnał zmian — podbijany przy każdym zapisie
    val version = MutableStateFlow(0)
    /**
     * Each write moves the value to a new number, so a StateFlow collector always sees a change
     * even though it skips equal values.
     */
    private fun bump() { version.value = version.value + 1 }

    /**
     * Order matters here: messages must exist before createGroups indexes it and before
     * addV3Columns alters it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE contacts(id TEXT PRIMARY KEY, name TEXT, identity_key BLOB, verified INT, identity_changed INT, created_at INT,\n            " +
                "last_activity INT, unread INT, disappear_after INT, from_unknown INT)")
        db.execSQL("CREATE TABLE messages(id TEXT PRIMARY KEY, contact_id TEXT, text TEXT, is_mine INT, sent_at INT, status INT,\n            " +
                "attachment_file TEXT, att_w INT, att_h INT, expires_at INT, group_id TEXT, sender_id TEXT)")
        db.execSQL("CREATE INDEX msg_contact ON messages(contact_id, sent_at)")
        createGroups(db)
        addV3Columns(db)
        addV4Columns(db)
    }

    /**
     * Each step is guarded by oldVersion alone, so an upgrade from 1 runs the v2, v3 and v4 steps
     * in turn, while one from 3 runs only v4.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE messages ADD COLUMN group_id TEXT")
            db.execSQL("ALTER TABLE messages ADD COLUMN sender_id TEXT")
            createGroups(db)
        }
        // v3: rich messaging — type, reply, reactions, edit/delete, file metadata, duration.
        if (oldVersion < 3) addV3Columns(db)
        // v4: pinning chats + mute notifications.
        if (oldVersion < 4) addV4Columns(db)
    }

    /**
     * ALTER TABLE fails when the column already exists, and that exception is swallowed, so
     * rerunning this on a table that has the columns does not fail.
     */
    private fun addV4Columns(db: SQLiteDatabase) {
        for (t in listOf("contacts", "groups"))
            for (col in listOf("pinned INTEGER DEFAULT 0", "muted_until INTEGER DEFAULT 0"))
                try { db.execSQL("ALTER TABLE $t ADD COLUMN $col") } catch (_: Exception) { /* istnieje */ }
    }

    private fun addV3Columns(db: SQLiteDatabase) {
        // Existing rows take the defaults: kind 'text', reactions '{}', deleted 0 and duration 0.
        for (col in listOf("kind TEXT DEFAULT 'text'", "reply_to TEXT", "reactions TEXT DEFAULT '{}'",
            "edited_at INT", "deleted INT DEFAULT 0", "file_name TEXT", "mime TEXT", "duration REAL DEFAULT 0"))
            try { db.execSQL("ALTER TABLE messages ADD COLUMN $col") } catch (_: Exception) { /* już istnieje */ }
        // Backfill step: a row with a positive att_w whose kind is null or 'text' becomes 'image'.
        db.execSQL("UPDATE messages SET kind='image' WHERE att_w>0 AND (kind IS NULL OR kind='text')")
    }

    /**
     * IF NOT EXISTS lets both onCreate and the v2 upgrade call this.
     */
    private fun createGroups(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS groups(id TEXT PRIMARY KEY, name TEXT, members TEXT, created_at INT, last_activity INT, unread INT,\n            " +
                "disappear_after INT, left INT)")
        db.execSQL("CREATE INDEX IF NOT EXISTS msg_group ON messages(group_id, sent_at)")
    }

    /**
     * Indexes 0 to 11 follow the order of CCOLS, and integer flags are true only when they equal
     * 1.
     */
    private fun contact(r: Cursor): Contact = Contact(r.getString(0), r.getString(1), r.getBlob(2), r.getInt(3) == 1, r.getInt(4) == 1,
        r.getLong(5), r.getLong(6), r.getInt(7), r.getInt(8), r.getInt(9) == 1, r.getInt(10) == 1, r.getLong(11))
    private val CCOLS = "id,name,identity_key,verified,identity_changed,created_at,last_activity,unread,disappear_after,from_unknown,pinned,muted_until"
    /**
     * Indexes 0 to 19 follow the order of MCOLS. Nullable columns are tested with isNull first, a
     * null kind becomes "text" and a null reactions becomes "{}".
     */
    private fun message(r: Cursor): Message = Message(r.getString(0), if (r.isNull(1)) null else r.getString(1), r.getString(2),
        r.getInt(3) == 1, r.getLong(4), r.getInt(5), r.getString(6), r.getInt(7),
        r.getInt(8), if (r.isNull(9)) null else r.getLong(9), if (r.isNull(10)) null else r.getString(10),
        if (r.isNull(11)) null else r.getString(11),
        r.getString(12) ?: "text", if (r.isNull(13)) null else r.getString(13), r.getString(14) ?: "{}",
        if (r.isNull(15)) null else r.getLong(15), r.getInt(16) == 1,
        if (r.isNull(17)) null else r.getString(17), if (r.isNull(18)) null else r.getString(18), r.getDouble(19))
    private val MCOLS = "id,contact_id,text,is_mine,sent_at,status,attachment_file,att_w,att_h,expires_at,group_id,sender_id,kind,reply_to,reactions,edited_at,deleted,file_name,mime,duration"
    /**
     * Indexes 0 to 9 follow the order of GCOLS, and members is decoded from its JSON text.
     */
    private fun group(r: Cursor): Group = Group(r.getString(0), r.getString(1), membersFromJson(r.getString(2)), r.getLong(3),
        r.getLong(4), r.getInt(5), r.getInt(6), r.getInt(7) == 1, r.getInt(8) == 1, r.getLong(9))
    private val GCOLS = "id,name,members,created_at,last_activity,unread,disappear_after,left,pinned,muted_until"
    /**
     * Null or empty text gives an empty list, and '["a","b"]' gives [a, b].
     */
    private fun membersFromJson(s: String?) =
        if (s.isNullOrEmpty()) emptyList() else JSONArray(s).let { a -> (0 until a.length()).map { a.getString(it) } }
    private fun membersToJson(m: List<String>) = JSONArray(m).toString()
    // zbiera pozostałe wiersze kursora, przesuwając go moveToNext()
    private fun <T> Cursor.all(f: (Cursor) -> T): List<T> = generateSequence { if (moveToNext()) f(this) else null }.toList()

    // --- kontakty ---
    fun contacts(): List<Contact> = readableDatabase.rawQuery("SELECT $CCOLS FROM contacts ORDER BY last_activity DESC", null)
        .use { it.all { r -> contact(r) } }
    /**
     * Returns null when no row has this id.
     */
    fun contact(id: String): Contact? = readableDatabase.rawQuery("SELECT $CCOLS FROM contacts WHERE id=?", arrayOf(id))
        .use { if (it.moveToFirst()) contact(it) else null }
    /**
     * CONFLICT_REPLACE overwrites the whole row that has the same id, so this both inserts and
     * updates and writes every field from c.
     */
    fun save(c: Contact) { writableDatabase.insertWithOnConflict("contacts", null, ContentValues().apply {
        put("id", c.id); put("name", c.name); put("identity_key", c.identityKey); put("verified", c.verified)
        put("identity_changed", c.identityChanged); put("created_at", c.createdAt)
        put("last_activity", c.lastActivity); put("unread", c.unread); put("disappear_after", c.disappearAfter)
        put("from_unknown", c.fromUnknown); put("pinned", c.pinned); put("muted_until", c.mutedUntil)
    }, SQLiteDatabase.CONFLICT_REPLACE); bump() }
    /**
     * Removes only the contact's 1:1 messages; group messages whose contact_id is this id stay.
     */
    fun deleteContact(id: String) { writableDatabase.delete("messages", "contact_id=? AND group_id IS NULL", arrayOf(id)); writableDatabase.delete("contacts", "id=?", arrayOf(id)); bump() }

    // --- grupy ---
    fun groups(): List<Group> = readableDatabase.rawQuery("SELECT $GCOLS FROM groups ORDER BY last_activity DESC", null)
        .use { it.all { r -> group(r) } }
    fun group(id: String): Group? = readableDatabase.rawQuery("SELECT $GCOLS FROM groups WHERE id=?", arrayOf(id))
        .use { if (it.moveToFirst()) group(it) else null }
    /**
     * Same replace-by-id rule as the contact save, with members stored as a JSON array string.
     */
    fun save(g: Group) { writableDatabase.insertWithOnConflict("groups", null, ContentValues().apply {
        put("id", g.id); put("name", g.name); put("members", membersToJson(g.members)); put("created_at", g.createdAt)
        put("last_activity", g.lastActivity); put("unread", g.unread); put("disappear_after", g.disappearAfter)
        put("left", g.left); put("pinned", g.pinned); put("muted_until", g.mutedUntil)
    }, SQLiteDatabase.CONFLICT_REPLACE); bump() }
    /**
     * Deletes the group's messages first, then the group row.
     */
    fun deleteGroup(id: String) { writableDatabase.delete("messages", "group_id=?", arrayOf(id)); writableDatabase.delete("groups", "id=?", arrayOf(id)); bump() }

    // --- wiadomości (rozmowa 1:1 ↔ grupowa) ---
    fun messages(contactId: String): List<Message> = readableDatabase.rawQuery("SELECT $MCOLS FROM messages WHERE contact_id=? AND group_id IS NULL ORDER BY sent_at",
        arrayOf(contactId)).use { it.all { r -> message(r) } }
    /**
     * Newest 1:1 message by sent_at, or null when the chat is empty.
     */
    fun lastMessage(contactId: String): Message? = readableDatabase.rawQuery(
        "SELECT $MCOLS FROM messages WHERE contact_id=? AND group_id IS NULL ORDER BY sent_at DESC LIMIT 1",
        arrayOf(contactId)).use { if (it.moveToFirst()) message(it) else null }
    /**
     * All messages of the group, oldest first.
     */
    fun messagesForGroup(groupId: String): List<Message> = readableDatabase.rawQuery("SELECT $MCOLS FROM messages WHERE group_id=? ORDER BY sent_at",
        arrayOf(groupId)).use { it.all { r -> message(r) } }
    fun lastMessageForGroup(groupId: String): Message? = readableDatabase.rawQuery(
        "SELECT $MCOLS FROM messages WHERE group_id=? ORDER BY sent_at DESC LIMIT 1",
        arrayOf(groupId)).use { if (it.moveToFirst()) message(it) else null }
    fun message(id: String): Message? = readableDatabase.rawQuery("SELECT $MCOLS FROM messages WHERE id=?", arrayOf(id))
        .use { if (it.moveToFirst()) message(it) else null }
    /**
     * Replace-by-id like the other saves. expires_at, group_id, sender_id and edited_at are
     * written as SQL NULL when unset, which the mapper reads back as null.
     */
    fun save(m: Message) { writableDatabase.insertWithOnConflict("messages", null, ContentValues().apply {
        put("id", m.id); if (m.contactId == null) putNull("contact_id") else put("contact_id", m.contactId)
        put("text", m.text); put("is_mine", m.isMine); put("sent_at", m.sentAt); put("status", m.status)
        put("attachment_file", m.attachmentFile); put("att_w", m.attW); put("att_h", m.attH)
        if (m.expiresAt == null) putNull("expires_at") else put("expires_at", m.expiresAt)
        if (m.groupId == null) putNull("group_id") else put("group_id", m.groupId)
        if (m.senderId == null) putNull("sender_id") else put("sender_id", m.senderId)
        put("kind", m.kind); put("reply_to", m.replyTo); put("reactions", m.reactions)
        if (m.editedAt == null) putNull("edited_at") else put("edited_at", m.editedAt)
        put("deleted", m.deleted); put("file_name", m.fileName); put("mime", m.mime); put("duration", m.duration)
    }, SQLiteDatabase.CONFLICT_REPLACE); bump() }
    /**
     * Like lastMessage, but skips messages the user sent.
     */
    fun lastIncoming(contactId: String): Message? = readableDatabase.rawQuery(
        "SELECT $MCOLS FROM messages WHERE contact_id=? AND group_id IS NULL AND is_mine=0 ORDER BY sent_at DESC LIMIT 1",
        arrayOf(contactId)).use { if (it.moveToFirst()) message(it) else null }
    /**
     * Besides skipping own messages, this also skips rows with no sender_id.
     */
    fun lastIncomingForGroup(groupId: String): Message? = readableDatabase.rawQuery(
        "SELECT $MCOLS FROM messages WHERE group_id=? AND is_mine=0 AND sender_id IS NOT NULL ORDER BY sent_at DESC LIMIT 1",
        arrayOf(groupId)).use { if (it.moveToFirst()) message(it) else null }
    // oznacz moje wysłane do kontaktu jako przeczytane (status 4)
    fun markMineRead(contactId: String, upTo: Long): Int {
        val cv = ContentValues().apply { put("status", Message.READ) }
        // Only own 1:1 messages in status 1 or 2 with sent_at at or before upTo change. With upTo
        // 1000, a message sent at 1000 in status 2 is updated, but one sent at 1001 is not.
        val n = writableDatabase.update("messages", cv, "contact_id=? AND group_id IS NULL AND is_mine=1 AND sent_at<=? AND status IN (1,2)",
            arrayOf(contactId, upTo.toString()))
        // The flow is bumped only when some row changed, and the count is returned to the caller.
        if (n > 0) bump(); return n
    }
    /** Wyszukiwanie po treści wiadomości tekstowych (rozmowy 1:1 + grupy), bez wiadomości usuniętych.
     *  Dopasowanie niezależne od wielkości liter, zwraca do [limit] trafień, najnowsze najpierw. */
    fun search(q: String, limit: Int = 50): List<Message> {
        // A blank query returns an empty list without touching the database.
        val needle = q.trim().lowercase()
        if (needle.isEmpty()) return emptyList<Message>()
        val out = ArrayList<Message>()
        // SQL keeps only undeleted, non-empty text messages, minus group messages that are neither
        // own nor carry a sender_id, ordered newest first.
        readableDatabase.rawQuery(
            "SELECT $MCOLS FROM messages WHERE kind='text' AND deleted=0 AND text<>'' " +
                "AND NOT (group_id IS NOT NULL AND sender_id IS NULL AND is_mine=0) " +
                "ORDER BY sent_at DESC", null).use { cur ->
            while (out.size < limit && cur.moveToNext()) {
                // Matching is a plain substring test in Kotlin on lowercased text rather than in
                // SQL. Rows are read until limit matches are found, so the result holds the newest
                // matches; a limit of 0 returns nothing.
                val msg = message(cur)
                if (msg.text.lowercase().contains(needle)) out.add(msg)
            }
        }
        return out
    }

    /**
     * Clears a 1:1 chat but keeps the contact row.
     */
    fun deleteMessagesOf(contactId: String) { writableDatabase.delete("messages", "contact_id=? AND group_id IS NULL", arrayOf(contactId)); bump() }
    fun deleteMessage(id: String) { writableDatabase.delete("messages", "id=?", arrayOf(id)); bump() }
    /**
     * Only lists messages whose expires_at is strictly before now; rows with no expiry never
     * appear, and nothing is deleted here.
     */
    fun expired(now: Long): List<Message> = readableDatabase.rawQuery(
        "SELECT $MCOLS FROM messages WHERE expires_at IS NOT NULL AND expires_at<?", arrayOf(now.toString())
    ).use { it.all { r -> message(r) } }
    /**
     * Empties all three tables but keeps the schema and the file.
     */
    fun wipe() {
        writableDatabase.delete("messages", null, null); writableDatabase.delete("contacts", null, null)
        writableDatabase.delete("groups", null, null); bump()
    }
}
