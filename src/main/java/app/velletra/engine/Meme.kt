/*
 * Describes one meme; MemePick only picks memes with on set, matched by their moments.
 */
package app.velletra.engine

data class Meme(
    val id: String,
    val file: String,
    val title: String,
    val moments: Set<Moment>,
    val caption: String = "",
    val builtIn: Boolean = false,
    val on: Boolean = true,
    val video: Boolean = true,
)
