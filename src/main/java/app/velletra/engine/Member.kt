package app.velletra.engine

/** A member with an optional UPI id. */
data class Member(val id: String, val name: String, val upi: String = "")
