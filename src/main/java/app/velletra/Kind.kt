package app.velletra

/** How a transaction is classified. */
internal enum class Kind { DEBIT, CREDIT, TRANSFER }
