package pl.dalralor.szept

// Default item key: every item maps to null.
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item gets the same null key.
     */
    override fun invoke(i: Any?): Nothing? = null
}
