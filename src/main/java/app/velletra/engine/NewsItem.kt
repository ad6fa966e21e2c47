package app.velletra.engine

/** A public-signal row: which company it followed, headline, source, link, time (0 if unknown), and its review (blank if none). */
data class NewsItem(
    val company: String,
    val title: String,
    val source: String,
    val link: String,
    val time: Long,
    val sentiment: String = "",
    val impact: String = "",
    val why: String = "",
)
