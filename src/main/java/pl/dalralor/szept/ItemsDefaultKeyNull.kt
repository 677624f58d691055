package pl.dalralor.szept

/** Default item key/content type: always null. */
object ItemsDefaultKeyNull : (Any?) -> Nothing? {
    /**
     * The return type is Nothing?, so null is the only possible result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
