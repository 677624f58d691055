package pl.dalralor.szept

/** Maps an item index to the key of the item at that index. */
internal class NewGroupItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; the key comes from the item.
     */
    override fun invoke(index: Int): Any? = key(items.get(index))

}
