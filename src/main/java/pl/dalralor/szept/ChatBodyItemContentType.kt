/*
 * Gives a lazy list the content type of the item at an index.
 */
package pl.dalralor.szept

class ChatBodyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
