package pl.dalralor.szept

/** Item key function that always returns null. */
internal object NullItemKey : (Any) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null key.
     */
    override fun invoke(it: Any): Any? = null

}
