package app.velletra

/** A labelled time range. */
internal data class Span(val label: String, val range: Pair<Long, Long>)
