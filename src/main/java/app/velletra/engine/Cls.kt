package app.velletra.engine

/** How a transaction counts toward spend. */
enum class Cls {
    SPEND, PERSON, REFUND, INCOME,
    OWN, SET_ASIDE, POT_OUT,
    CARD_BILL, WALLET,
    REVIEW;

    /** Counts toward real spend. */
    val counts get() = this == SPEND || this == PERSON

    /** Money moved, not spent. */
    val isMove get() = this == OWN || this == SET_ASIDE || this == POT_OUT || this == CARD_BILL || this == WALLET
}
