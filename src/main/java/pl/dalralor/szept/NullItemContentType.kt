package pl.dalralor.szept

/**
 * Returns null content type for every item, whatever is passed.
 */
private object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
