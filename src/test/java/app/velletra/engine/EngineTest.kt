/*
 * Tests the engine's rules on the plain JVM, with no Android. Engine.run is checked for
 * classification, account balance and skipped promotions, and for payee rules and pot transfers.
 * DueParser reads card bills and rejects impossible dates. Masker is checked for masking and
 * round-trips at three levels. The remaining tests cover Narrate's sentence parsing, Packet
 * sealing by code, NewsParse's brand matching and Nudges near a card limit. The debit message is
 * shared by the first two tests.
 */
package app.velletra.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

/** The engine's rules, on plain JVM: they need no Android. */
class EngineTest {

    private val debit = Sms("1", "VM-FEDBNK-S",
        "Debited Rs 1,450.50 from a/c XX1234 on 05-12-2026 10:22 via UPI to SWIGGY LTD.Ref 412345678901.Bal Rs 10,000.00", 1_000L)

    @Test fun bankDebitIsClassifiedAndPromotionSkipped() {
        val promo = Sms("2", "AD-OFFERS-P", "Get up to 50% off on your next order", 2_000L)
        // Only the debit becomes an event. The promotion is kept in skipped, paired with its
        // reason.
        val r = Engine.run(listOf(debit, promo))
        val e = r.events.single()
        assertEquals("bank-federal-1234", e.accountId)
        // The 0.001 tolerance absorbs floating-point error in the parsed amount.
        assertEquals(1450.5, e.x.amount, 0.001)
        assertTrue(e.x.out)
        assertEquals(Cls.SPEND, e.cls)
        assertEquals(10_000.0, r.accounts.single { it.id == "bank-federal-1234" }.balance!!, 0.001)
        assertEquals("promotional sender", r.skipped.single().second)
    }

    @Test fun payeeRuleAndPotBucketDecideTheClass() {
        // A payee rule keyed by merchantKey of the payee overrides the class the engine would pick
        // on its own.
        val r = Engine.run(listOf(debit), payeeRules = mapOf(merchantKey("SWIGGY LTD") to Cls.PERSON))
        assertEquals(Cls.PERSON, r.events.single().cls)
        // A transfer into a pot is classed SET_ASIDE, not SPEND.
        val pot = Sms("3", "JD-FEDBNK-S", "Rs 1,000.00 transferred to Jupiter pot from A/c XX4521 on 10-11-26.", 3_000L)
        assertEquals(Cls.SET_ASIDE, Engine.run(listOf(pot)).events.single().cls)
    }

    @Test fun cardBillGivesTotalMinimumAndDueDate() {
        val b = DueParser.parse("AX-SBICRD-S",
            "Your SBI Card XX4321 statement: Total Amt Due Rs 12,345.60, Min Amt Due Rs 620. Payment is Due on 15-JAN-27")
        assertNotNull(b)
        assertEquals(12345.6, b!!.total!!, 0.001)
        assertEquals(620.0, b.minDue!!, 0.001)
        // 15-JAN-27 reads as 15 January 2027 and is compared as an epoch day.
        assertEquals(LocalDate.of(2027, 1, 15).toEpochDay(), b.dueDay)
        assertEquals("SBI Card", b.bank)
        assertEquals("4321", b.card4)
        // 31 February does not exist, so parse returns null rather than a bill.
        assertNull(DueParser.parse("X", "Payment is due on 31-02-27, total due Rs 100"))
    }

    @Test fun maskerMasksAndUnmasksAtEachLevel() {
        val text = "Paid ₹1,234 to Ramesh Kumar at Swiggy from a/c XX1234, ref 412345678901"
        val people = listOf(Entity("Ramesh Kumar", "PERSON"), Entity("Swiggy", "SHOP"))

        val strict = Masker(MaskLevel.STRICT, people)
        val s = strict.mask(text)
        assertFalse(s.contains("Ramesh") || s.contains("Swiggy") || s.contains("1234") || s.contains("412345678901"))
        // STRICT rounds ₹1,234 to "about ₹1,200". Unmask restores the names and numbers but not
        // the exact amount.
        assertTrue(s.contains("1,200"))
        assertEquals(text.replace("₹1,234", "about ₹1,200"), strict.unmask(s))

        val balanced = Masker(MaskLevel.BALANCED, people)
        val b = balanced.mask(text)
        // BALANCED keeps the shop and the exact amount but hides the person, and unmask gives back
        // the input exactly.
        assertTrue(b.contains("Swiggy") && b.contains("1,234") && !b.contains("Ramesh"))
        assertEquals(text, balanced.unmask(b))

        assertEquals(text, Masker(MaskLevel.OFF, people).mask(text))
    }

    @Test fun narrateReadsDecimalAmountsAndSplitsSentences() {
        val members = listOf("m1" to "Priya", "m2" to "Raju", "me" to "Me")
        // The text splits at ". " into two entries. "1.3k" reads as 1,300, and each payer name
        // maps to its member id.
        val h = Narrate.parse("Priya paid 12.50 for chai. Raju paid 1.3k for dinner split with me", members, "me")
        assertEquals(2, h.size)
        assertEquals(12.5, h[0].amount, 0.001)
        assertEquals("m1", h[0].payer)
        assertEquals(1300.0, h[1].amount, 0.001)
        assertEquals("m2", h[1].payer)
    }

    @Test fun packetOpensOnlyWithItsCode() {
        val p = Packet.seal("{\"a\":1}", "ab-c 12")
        assertTrue(Packet.isPacket("see $p thanks"))
        // The code "ABC12" opens a packet sealed with "ab-c 12". The packet is also found inside
        // surrounding text.
        assertEquals("{\"a\":1}", Packet.open("see $p thanks", "ABC12"))
        assertNull(Packet.open(p, "ABC13"))
    }

    @Test fun newsBrandsMatchTheLongerNameFirst() {
        // The payment text yields only "JioHotstar"; no shorter name inside it is reported.
        assertEquals(listOf("JioHotstar"), NewsParse.companies(emptyList(), emptyList(), listOf("JIOHOTSTAR SUBSCRIPTION")))
    }

    @Test fun cardNearItsCapNudges() {
        val row = InRow("t", 1_000L, 500.0, "AMAZON", null, "SPEND", "card-axis-1", true, false, true)
        // The fifth argument, 0.85, gives a nudge that begins "Axis card is at 85%".
        val out = Nudges.forPayment(row, emptyList(), 0.0, 0.0, 0.85, "Axis card")
        assertTrue(out.any { it.startsWith("Axis card is at 85%") })
    }
}
