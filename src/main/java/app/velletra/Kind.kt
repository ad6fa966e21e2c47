package app.velletra

/** How a transaction is classified. */
enum class Kind { DEBIT, CREDIT, TRANSFER }
