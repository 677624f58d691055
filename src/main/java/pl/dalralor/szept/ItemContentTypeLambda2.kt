/*
 * Maps an index to contentType of that element; a bad index throws.
 */
package pl.dalralor.szept

class ItemContentTypeLambda2<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
