package app.velletra.engine

/** One tokenised value: the kind (PERSON, SHOP, …), the real value and its token. */
data class MaskPair(val kind: String, val real: String, val token: String)
