package pl.dalralor.szept

/** Default content type for lazy list items: every item gets a null type. */
object NullItemKey : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, whatever the item is.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
