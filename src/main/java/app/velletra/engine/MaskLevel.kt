package app.velletra.engine

/** How strongly text is masked. */
enum class MaskLevel(val label: String) {
    /**
     * Only STRICT keeps SHOP entities in the known list.
     */
    STRICT("Strict"),     // names, shops, accounts, ids AND amounts are tokenised/rounded
    BALANCED("Balanced"), // names, accounts, ids tokenised; shops and amounts left as they are
    OFF("Off");           // text passes through unchanged
}
