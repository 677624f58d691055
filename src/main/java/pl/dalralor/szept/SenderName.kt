package pl.dalralor.szept

/** The display name of a group message's sender, or null when it has none or is not a contact. */
fun senderName(engine: Engine, m: Message): String? = m.senderId?.let { engine.db.contact(it)?.name }
