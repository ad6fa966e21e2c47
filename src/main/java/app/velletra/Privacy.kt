package app.velletra

import app.velletra.engine.AcctType
import app.velletra.engine.Entity
import app.velletra.engine.MaskLevel
import app.velletra.engine.MaskPair
import app.velletra.engine.Masker

/** The masker for everything that leaves the phone, fed with what the ledger knows. */
object Privacy {
    /** The user's mask level, as stored by the agents. */
    fun level(): MaskLevel = MaskLevel.entries[Agents.store.maskLevel]

    /** A fresh masker at [lv], by default the user's level. */
    fun masker(lv: MaskLevel = level()): Masker = Masker(lv, entities())

    /** What [lv] would hide in the data sent with a question. */
    fun preview(lv: MaskLevel): List<MaskPair> = masker(lv).let { m ->
        Maya.masked(m, Maya.snapshot().toString()).let { sent -> m.pairs().filter { it.token in sent } } }

    /** Your names, the people you paid, shops, accounts and cards. */
    private fun entities(): List<Entity> {
        val out = mutableListOf<Entity>()
        Store.settings.myNames.split(",").map { it.trim() }.filter { it.isNotBlank() }.forEach { out += Entity(it, "ME") }
        Store.txns.forEach { t ->
            if (t.cls == "PERSON") out += Entity(t.merchant, "PERSON")
            else if (t.cls == "SPEND") out += Entity(t.merchant, "SHOP")
        }
        Store.accounts.forEach { a ->
            out += Entity(Store.acctLabel(a), if (a.type == AcctType.CREDIT_CARD) "CARD" else "ACCOUNT")
        }
        Store.cards.forEach { out += Entity(it.name, "CARD") }
        return out
    }
}
