package app.velletra

/** Default content type for lazy list items: always `null`. */
@Suppress("unused")
private object NullItemType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null, so all items share one content type.
     */
    override fun invoke(item: Any?) = null
}
