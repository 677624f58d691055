package pl.dalralor.szept

/**
 * Maps a position to its item's key.
 */
class ItemKeyAt(key: (Message) -> String, items: List<Message>) : (Int) -> Any {
    private val key = key
    private val items = items
    /**
     * Index must be within items, or this throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
