package pl.dalralor.szept

/**
 * Returns null for every item, whatever is passed.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
