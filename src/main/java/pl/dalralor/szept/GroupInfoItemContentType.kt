package pl.dalralor.szept

/** Maps an item index to the content type of the item at that index. */
internal class GroupInfoItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; the content type comes from
     * the item, not the index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])

}
