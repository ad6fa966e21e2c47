/*
 * Exercises the model back-end: Agents.ask with the phone brain (brain 0) and the computer brain
 * (brain 1), applying and undoing the actions it returns, AI tags in payment notifications,
 * company news, and the error text users see. Each test begins with fresh, which reinstalls with
 * Settings aimed at the Stubs addresses. Payments come from Store.ingest or from a broadcast SMS.
 * Work that finishes in the background is awaited with until. restart(app) between steps shows
 * that an effect reached the saved files, not just memory.
 */
package app.velletra

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import app.velletra.SmsKit.FED
import app.velletra.SmsKit.debit
import app.velletra.SmsKit.idle
import app.velletra.SmsKit.smsIntent
import app.velletra.agents.Msg
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The LLM back-end (agents, the computer, AI tags, news) against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Appended both to Stubs.openAi and to the dead address in the last test, so chat requests
     * take the same path on either host.
     */
    private val chat = "/v1/chat/completions"

    /** A cold start on empty files, with the settings pointing at the stand-ins. */
    private fun fresh(names: String = "") = freshInstall(app, Settings(openAiKey = Stubs.KEY, openAiUrl = Stubs.openAi + chat,
        newsUrl = Stubs.news + "/rss/search", mayaUrl = Stubs.maya, mayaToken = Stubs.TOKEN, myNames = names))


    /**
     * ingest returns a nullable value, and !! fails the test at once if the message is not taken
     * as a payment.
     */
    private fun pay(payee: String, ref: String) = Store.ingest(FED, debit("450.00", payee, ref), System.currentTimeMillis())!!

    /**
     * Every call opens a new conversation holding only the question, so the answer cannot draw on
     * an earlier chat.
     */
    private fun ask(q: String): Msg = Agents.ask(Agents.store.newConv().also { Agents.store.add(it, Msg(true, q)) }, q)

    /**
     * Polls for up to 20 seconds. Each round calls idle and sleeps 20 ms so queued and background
     * work can move on. On timeout, the assertion names what was awaited.
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) { assertTrue("timed out: $what", System.currentTimeMillis() < end); idle(); Thread.sleep(20) }
    }

    @Test fun phoneBrainRunsTheAgentsAndMasksWhatItSends() {
        fresh(names = "Ravi Kumar")
        pay("STARBUCKS COFFEE", "412345678901")
        val m = ask("I am Ravi Kumar. Suggest a monthly limit of 25000")
        val a = m.actions.single()
        // The answer text is the failure message, so a wrong action shows what the model said.
        assertEquals(m.text, "monthly_limit", a.getString("kind"))
        assertEquals(25000.0, a.getDouble("amount"), 0.0)
        assertEquals("Preparing a suggestion for you", m.checked)
        assertEquals(3, m.followUps.size)
        assertTrue(m.masked > 0)
        // Sent masked, and logged as sent.
        val sent = Agents.store.sent.first()
        // The personal name "Ravi Kumar" from fresh must leave as [ME], both in the sent log and
        // in lastSent.
        assertTrue(sent.question, "[ME]" in sent.question && "Ravi" !in sent.question)
        assertTrue("[ME]" in Agents.store.lastSent && "Ravi" !in Agents.store.lastSent)
        // The same short answer in another chat goes to the model again.
        fun yes(after: String) = Agents.ask(Agents.store.newConv().also { c ->
            Agents.store.add(c, Msg(false, after)); Agents.store.add(c, Msg(true, "yes")) }, "yes")
        yes("Shall I set a cap?"); yes("Shall I check last month?")
        // The first ask plus the two "yes" replies give 3 sent entries, so an identical short
        // answer is not reused across chats.
        assertEquals(3, Agents.store.sent.size)
    }

    @Test fun computerBrainAsksMayaWithMaskingOnAndItsTagActionApplies() {
        fresh()
        val t = pay("STARBUCKS COFFEE", "412345678901")
        // Brain 1 sends the question to Maya; the sent log's agent field shows that below.
        Agents.store.brain = 1
        val m = ask("How much did I spend at Starbucks on Food?")
        // The snapshot's times stay numbers and the masked ids come back real.
        assertEquals(m.text, 1, m.actions.size)
        val a = m.actions.single()
        // The action's id must equal the real stored id, so ids masked on the way out are mapped
        // back.
        assertEquals(t.id, a.getString("id"))
        assertEquals("maya", Agents.store.sent.first().agent)

        assertEquals("Tagged", Agents.apply(a))
        // The restart proves the tag was saved, not just held in memory.
        restart(app)
        assertEquals("Food", Store.txns.single().tag)
        Agents.undoLast()
        restart(app)
        assertEquals(null, Store.txns.single().tag)
        assertEquals(Status.UNTAGGED, Store.txns.single().status)
        // A shop's remembered tag comes back with the undo.
        Store.tag(t.id, "Misc"); Agents.apply(a); Agents.undoLast()
        assertEquals("Misc", Store.merchantTags.values.single())
    }

    @Test fun newPaymentGetsTheAiTagInItsNotificationAndArjunsNoteInTheLog() {
        fresh()
        // AI tagging and watching are on, and nudges are off, so the single notification checked
        // below is the payment's.
        Store.saveSettings(Store.settings.copy(aiOn = true))
        Agents.store.watchAi = true; Agents.store.nudgesOn = false
        // Without this permission the notification would not be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Broadcasting, unlike calling onReceive, delivers through the registered receiver, so the
        // result is awaited with until.
        app.sendBroadcast(smsIntent(FED, debit("450.00", "STARBUCKS COFFEE", "412345678901")))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        until("notification") { nm.allNotifications.isNotEmpty() }
        val n = nm.allNotifications.single()
        // The app's own rules call it Misc; the model's Food is what the notification offers.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Looks like Food"))
        assertEquals("Tag Food", n.actions.first().title.toString())
        // "Answered" entries are skipped, so this waits for a note Arjun adds on his own.
        until("arjun's note") { Agents.store.log.any { it.agent == "arjun" && !it.text.startsWith("Answered") } }
        assertEquals("arjun", Agents.store.sent.first().agent)
    }

    @Test fun newsIsFetchedAndCompaniesAddAndRemove() {
        fresh()
        assertTrue(Team.addCompany("Infosys", Team.HOLDING))
        // Adding the same name again, with other spacing and case, returns false.
        assertFalse(Team.addCompany(" infosys ", Team.HOLDING))
        assertTrue(Team.companies().single { it.name == "Infosys" }.held)
        assertTrue(Team.fetchNews(force = true))
        // Straight after a forced fetch, a fetch without force returns false.
        assertFalse(Team.fetchNews())
        val news = Team.news()
        // SBI Card was never added here, yet its news arrives.
        assertTrue(news.any { it.company == "SBI Card" && it.title.startsWith("SBI Card revises reward points") })
        assertTrue(news.any { it.company == "Infosys" })

        Team.removeCompany("Infosys"); Team.removeCompany("SBI Card")
        // After the restart, both removals must hold in the saved state.
        restart(app)
        assertTrue(Team.companies().none { it.name == "Infosys" || it.name == "SBI Card" })
        assertTrue(Team.news().none { it.company == "Infosys" })
        // Followed again and dropped again, a detected company stays off.
        assertTrue(Team.addCompany("SBI Card", Team.HOLDING)); Team.removeCompany("SBI Card")
        assertTrue(Team.companies().none { it.name == "SBI Card" })
    }

    @Test fun wrongKeyOrStoppedServerGivesTheReadableError() {
        fresh()
        pay("STARBUCKS COFFEE", "412345678901")
        Store.saveSettings(Store.settings.copy(openAiKey = "sk-wrong", mayaToken = "wrong"))
        assertEquals("OpenAI rejected the key (401). Check it in Setup.", ask("Where did my money go?").text)
        Agents.store.brain = 1
        assertEquals("Maya rejected the token. Copy it again from the computer.", ask("Where did my money go?").text)

        // ServerSocket(0) takes a free port and use closes it at once, so nothing listens at that
        // address.
        val dead = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        Store.saveSettings(Store.settings.copy(openAiKey = Stubs.KEY, openAiUrl = dead + chat, mayaUrl = dead, mayaToken = Stubs.TOKEN))
        assertTrue(Maya.health().startsWith("Cannot reach Maya"))
        assertEquals("Cannot reach Maya. Is maya/run.sh running on the computer?", ask("Where did my money go?").text)
        Agents.store.brain = 0
        // On the phone brain, the unreachable chat URL gives a generic error rather than Maya's
        // message.
        assertTrue(ask("Where did my money go?").text.startsWith("Something went wrong"))
        // Ai.call returns a null tag paired with the reason.
        assertEquals(null to "No connection", Ai.call("Starbucks"))
    }
}
