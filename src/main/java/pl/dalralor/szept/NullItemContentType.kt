package pl.dalralor.szept

/**
 * Returns null content type for every item, whatever is passed. Every item shares the null
 * content type, so rows are interchangeable for reuse.
 */
object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
