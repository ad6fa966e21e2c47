package app.velletra

import android.util.Log

import app.velletra.agents.OpenAiLlm
import app.velletra.engine.AcctType
import app.velletra.engine.CardChoice
import app.velletra.engine.CardOption
import app.velletra.engine.CardPick
import app.velletra.engine.Forecast
import app.velletra.engine.Forecasts
import app.velletra.engine.Insights
import app.velletra.engine.NewsItem
import app.velletra.engine.NewsParse
import app.velletra.engine.TeamBrief
import app.velletra.engine.TeamInput
import app.velletra.engine.TeamLine
import app.velletra.engine.rupees

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

/**
 * The Team tab plumbing. Gathers what the team knows and fetches company news. The wording of the briefing lives
 * in TeamBrief; this is collection and the fetch.
 */
object Team {
    /** The kind of a company you hold; the news screen's default. */
    const val HOLDING = "Holding"

    /** A followed company as the news screen lists it. [held] is set for ones you added as held. */
    data class Company(val name: String, val type: String, val held: Boolean, val query: String)

    // Each member's face: two colours and the letter of the mark.
    val look = mapOf(
        "maya" to Triple(0xFFA78BFAL, 0xFF2A2440L, "M"),
        "kabir" to Triple(0xFFA5B4FCL, 0xFF1E2B4AL, "K"),
        "tara" to Triple(0xFFFDBA74L, 0xFF3A2A12L, "T"),
        "arjun" to Triple(0xFF4ADE9BL, 0xFF12382CL, "A"),
        "zoya" to Triple(0xFF67E8F9L, 0xFF123540L, "Z"),
    )

    // Each member's tone on a light canvas.
    val lookLight = mapOf(
        "maya" to 0xFF6D4FD6L,
        "kabir" to 0xFF3A4A9CL,
        "tara" to 0xFFA4500EL,
        "arjun" to 0xFF0E7C66L,
        "zoya" to 0xFF0E6F80L,
    )

    // What each one sees, so the division of labour is legible.
    val sees = mapOf(
        "maya" to "what the others tell her",
        "kabir" to "all accounts and payments",
        "tara" to "bills, cards and repeat charges",
        "arjun" to "totals, limits and goals",
        "zoya" to "company names only",
    )

    /**
     * Cards with a known last four, each with the latest due day of its matching bills and its remaining limit,
     * ranked by [CardPick] for today.
     */
    fun cardChoices(): List<CardChoice> {
        val bills = Agents.store.bills
        // A blank last4 is skipped because every string ends with an empty one, so it would match
        // every bill.
        val options = Store.cards.filter { it.last4.isNotBlank() }.map { c ->
            CardOption(
                c.name, c.last4,
                bills.filter { b -> b.card4 != null && (c.last4.endsWith(b.card4!!) || b.card4!!.endsWith(c.last4)) }
                    .maxByOrNull { it.dueDay }?.dueDay,
                if (c.cap > 0) c.cap - Store.cardUsed(c) else null,
            )
        }
        return CardPick.rank(options, LocalDate.now().toEpochDay())
    }

    /** This period's spend forecast against the limit. */
    fun forecast(): Forecast? {
        val (s, e) = Store.periodRange(0)
        // One-based day count with floored days, so 36 hours after the period start gives day 2.
        val dayOfPeriod = ((System.currentTimeMillis() - s) / 86_400_000L).toInt() + 1
        val daysTotal = ((e - s) / 86_400_000L).toInt()
        return Forecasts.month(Store.net(), dayOfPeriod, daysTotal, Store.settings.monthLimit)
    }

    /** Cached company news, minus companies switched off or no longer followed. */
    fun news(): List<NewsItem> = try {
        // Any failure here, including an empty or malformed cache, yields an empty list.
        val arr = JSONArray(Agents.store.newsCache)
        val all = (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            NewsItem(it.getString("c"), it.getString("t"), it.optString("s"), it.optString("l"), it.optLong("w"),
                it.optString("m"), it.optString("i"), it.optString("y"))
        }
        val shown = all.filter { it.company !in Agents.store.newsOff }
        val cos = companies().map { it.name }.toSet()
        shown.filter { it.company in cos }
    } catch (e: Exception) { emptyList() }

    /** Companies to follow news for: from accounts, cards and the top merchants, plus the stored extra companies. */
    fun companies(): List<Company> {
        // Only debits from the current and the two previous periods count towards the top
        // merchants.
        val txns = (0..2).flatMap { Store.periodTxns(it) }.filter { it.kind == Kind.DEBIT }
        // Merchants ranked by how much was spent with them.
        val shops = txns.groupBy { it.merchant }
            .map { it.key to it.value.sumOf { t -> t.amount } }
            .sortedByDescending { it.second }.map { it.first }
        val auto = NewsParse.companies(Store.accounts.filter { it.type != AcctType.CREDIT_CARD }.map { Store.acctLabel(it) },
            Store.cards.map { it.name } + Store.accounts.filter { it.type == AcctType.CREDIT_CARD }.map { it.bank }, shops)
        // Stored extras read "type|name"; an older plain name is a holding.
        val added = Agents.store.newsCos.map { e ->
            val type = if ('|' in e) e.substringBefore('|') else HOLDING
            Company(e.substringAfter('|'), type, type == HOLDING, e.substringAfter('|'))
        }
        // distinct keeps first occurrences, so detected companies stay ahead of the stored extras.
        // Companies switched off are left out.
        return (auto.map { Company(it, HOLDING, false, it) } + added).distinctBy { it.name }
            .filter { it.name !in Agents.store.newsOff }
    }

    /** Follow [q] as a company of kind [type]. False when blank or already followed. */
    fun addCompany(q: String, type: String): Boolean {
        val name = q.trim()
        if (name.isBlank() || companies().any { it.name.equals(name, true) }) return false
        Agents.store.newsOff.remove(name); Agents.store.newsCos += "$type|$name"; Agents.save()
        return true
    }

    /** Stop following [name]: an added company is dropped, a detected one switched off. */
    fun removeCompany(name: String) {
        val st = Agents.store
        st.newsCos.removeAll { it.substringAfter('|') == name }
        if (companies().any { it.name == name }) st.newsOff += name
        Agents.save()
    }

    /** Pull fresh company news from Google News RSS, at most every six hours. Returns true if it refreshed. Needs network. */
    fun fetchNews(force: Boolean = false): Boolean {
        val st = Agents.store
        // Six hours is 21,600,000 ms, and force skips this wait.
        if (!force && System.currentTimeMillis() - st.newsTime < 6 * 3_600_000L) return false
        val out = JSONArray()
        // Headlines already reviewed keep their review; only new ones go to the model.
        val old = news().filter { it.sentiment.isNotEmpty() }.associate { it.link to listOf(it.sentiment, it.impact, it.why) }
        for (co in companies().filter { it.name !in st.newsOff }) {
            try {
                // The quotes ask for the exact company name as a phrase.
                val q = URLEncoder.encode("\"${co.query}\"", "UTF-8")
                // when:7d limits results to the past week, and the other parameters ask for the
                // India English edition.
                val conn = URL("${Store.settings.newsUrl}?q=$q+when:7d&hl=en-IN&gl=IN&ceid=IN:en")
                    .openConnection() as HttpURLConnection
                conn.connectTimeout = 8000; conn.readTimeout = 10000
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)")
                if (conn.responseCode != 200) { conn.disconnect(); continue }
                val xml = conn.inputStream.bufferedReader().use { it.readText() }
                NewsParse.rss(xml, co.name, 3).forEach {
                    val (m, i, y) = old[it.link] ?: review(it.title)
                    out.put(JSONObject().put("c", it.company).put("t", it.title).put("s", it.source).put("l", it.link).put("w", it.time)
                        .put("m", m).put("i", i).put("y", y))
                }
            } catch (e: Exception) { Log.w("MoneyTrail", "news for ${co.name} failed: ${e.message}") }
        }
        // When nothing arrives, the old cache and timestamp stay, so the next call tries again
        // instead of waiting six hours.
        if (out.length() == 0) return false
        st.newsCache = out.toString(); st.newsTime = System.currentTimeMillis(); Agents.save()
        return true
    }

    /** Sentiment, impact and a one-line why for [headline], from the model with the key set in Settings; blank with no key or no clear answer. */
    private fun review(headline: String): List<String> {
        val key = Store.settings.openAiKey
        if (key.isBlank()) return listOf("", "", "")
        val ask = JSONArray().put(JSONObject().put("role", "system").put("content", "You review a company headline for an Indian reader. " +
                "Reply on one line, three parts split by |: Positive, Negative or Neutral | High, Medium or Low (its impact) | why, in under 15 words."))
            .put(JSONObject().put("role", "user").put("content", headline))
        val r = try { OpenAiLlm(key).complete(Agents.store.model, ask, JSONArray(), false).optString("content").split("|").map { it.trim() } }
            catch (e: Exception) { Log.w("MoneyTrail", "review of $headline failed: ${e.message}"); emptyList() }
        return if (r.size == 3) r else listOf("", "", "")
    }

    /**
     * The heads-up lines, gathered from everything the team already knows. Every line is built from a real number;
     * the wording lives in [TeamBrief].
     */
    fun brief(): List<TeamLine> {
        val byAcct = Store.spentByAccount()
        // A missing balance is read as Double.MAX_VALUE, which fails the test, so the balance!!
        // calls below never see null.
        val lowBank = Store.accounts.filter { it.type == AcctType.BANK && (it.balance ?: Double.MAX_VALUE) < 1000 }
            .minByOrNull { it.balance!! }
        val low = lowBank?.let { Store.acctLabel(it) to it.balance!! }

        val renewal = Insights.subscriptions(Agents.rows(true)).firstOrNull {
            // Renewals already past due are left out, and only the next 3 days count.
            val f = it.nextDue - System.currentTimeMillis(); f in 0..(3 * 86_400_000L)
        }
        val subLine = renewal?.let { "${it.merchant} ${rupees(it.amount)} may renew in the next 3 days." }
        val newsLine = news().maxByOrNull { it.time }?.let { "${it.company}: ${it.title}" }
        val forecast = forecast()
        return TeamBrief.lines(
            TeamInput(
                byAcct.firstOrNull(),
                low,
                Agents.upcomingBills(5).firstOrNull()?.let { "Due soon: ${Agents.billLine(it)}." },
                Store.cardBillsPaid(),
                subLine,
                (Store.dailyAllowance() - Store.todaySpent()).coerceAtLeast(0.0),
                Store.settings.monthLimit - Store.net(),
                Store.daysLeft(),
                forecast,
                cardChoices().firstOrNull(),
                newsLine,
            )
        )
    }

}

/** ISO time of the headline, blank when unknown. */
val NewsItem.publishedAt: String get() = if (time > 0) java.time.Instant.ofEpochMilli(time).toString() else ""
