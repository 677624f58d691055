/*
 * Maps a list index to the key of items[index]; an out-of-range index throws.
 */
package pl.dalralor.szept

private class ItemKeyAt2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
