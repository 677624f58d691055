package pl.dalralor.szept

/**
 * Every item shares the null content type, so rows are interchangeable for reuse.
 */
object NullItemContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
