/*
 * Looks up items[index] and returns the contentType result for that item.
 */
package pl.dalralor.szept

private class ItemContentTypeAt2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
