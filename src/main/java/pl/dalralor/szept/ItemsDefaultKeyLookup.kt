package pl.dalralor.szept

/** Maps an item index to the key computed for the item at that index. */
class ItemsDefaultKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside 0 until items.size.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
