package pl.dalralor.szept

// Default item key: every item maps to null.
class NullItemKey() {
    /**
     * Ignores its argument, so every item gets the same null key.
     */
    operator fun invoke(i: Any?): Nothing? = null
}
