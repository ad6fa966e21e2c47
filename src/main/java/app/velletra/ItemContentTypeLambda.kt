package app.velletra

/** Maps a lazy list index to the content type of `items[index]` via [contentType], so the
 *  lazy list can reuse compositions across rows of the same kind. */
private class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Rows whose contentType values are equal count as one kind for reuse, and an index outside
     * items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
