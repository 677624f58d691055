package pl.dalralor.szept

/**
 * Maps a position to its item's key.
 */
class ItemKeyAt(private val key: (Message) -> String, private val items: List<Message>) : (Int) -> Any {
    /**
     * Index must be within items, or this throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
