package app.velletra.engine

data class Group(
    val id: String, val name: String, val trip: Boolean,
    val members: List<Member>, val meId: String,
    val expenses: List<Expense> = emptyList(),
    val transfers: List<Transfer> = emptyList(),
    /** When it was made. */
    val created: Long = 0,
    val budget: Double = 0.0,
    val closed: Boolean = false,
    val keeper: String = "",
    val code: String = "",
) {
    fun member(id: String) = members.find { it.id == id }
    /**
     * Checks Groups.POOL before meId, so that id always reads "Pool"; unknown ids read
     * "Someone".
     */
    fun nameOf(id: String) = when (id) {
        Groups.POOL -> "Pool"
        meId -> "You"
        else -> member(id)?.name ?: "Someone"
    }
}
