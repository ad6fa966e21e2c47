package app.velletra

/** Maps a lazy list index to the key of `items[index]` via [key]. Stable keys let the
 *  lazy list reuse item composition across recompositions and reorderings. */
private class ItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Keys must be unique within the list, and an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
