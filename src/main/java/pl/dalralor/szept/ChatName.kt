package pl.dalralor.szept

/** The name a chat with this contact is shown under: "Note to Self" for our own contact. */
fun chatName(engine: Engine, c: Contact): String =
    if (engine.isSelf(c)) Strings.get(R.string.note_to_self) else c.name
