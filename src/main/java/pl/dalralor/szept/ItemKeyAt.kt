package pl.dalralor.szept

class ItemKeyAt(key: (Message) -> String, items: List<Message>) {
    private val key = key
    private val items = items
    /**
     * Index must be within items, or this throws.
     */
    operator fun invoke(index: Int): Any = key(items[index])
}
