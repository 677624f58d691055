/*
 * Turns an index into key of items[index]; out-of-range indexes throw.
 */
package pl.dalralor.szept

class ItemKeyLambda2<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
