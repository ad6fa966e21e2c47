/*
 * Five account kinds; each Account holds one in its type field.
 */
package app.velletra.engine

enum class AcctType { BANK, POT, CREDIT_CARD, DEBIT_CARD, WALLET }
