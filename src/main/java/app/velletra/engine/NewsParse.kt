package app.velletra.engine

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Parses news RSS feeds into [NewsItem]s and picks the companies whose news is worth following.
 */
object NewsParse {
    /**
     * Lazy match, so each item ends at its own first closing tag; (?s) lets an item span lines.
     */
    private val item = Regex("""(?s)<item>(.*?)</item>""")
    private val junk =
        Regex("""(?i)share price (today|live)|stock price (today|live)|share price,|live updates|price target|\bon NSE/BSE""")

    private fun tag(block: String, t: String): String {
        // Only the first matching tag counts, attributes are allowed, and a missing tag gives "".
        val m = Regex("""(?s)<$t[^>]*>(.*?)</$t>""").find(block) ?: return ""
        return clean(m.groupValues[1])
    }

    /**
     * CDATA is unwrapped before tags are stripped, so markup inside CDATA is removed too.
     */
    private fun clean(s: String): String =
        s.replace("""(?s)<!\[CDATA\[(.*?)]]>""".toRegex(), "$1")
            .replace("""<[^>]*>""".toRegex(), "")
            .replace("&quot;", "\"").replace("&#39;", "'")
            .replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&nbsp;", " ").replace("&amp;", "&").trim()

    /** Parse a feed's headlines, attributing each to [company]. Drops generic stock listicles. */
    fun rss(xml: String, company: String, max: Int = 3): List<NewsItem> =
        item.findAll(xml).map { m ->
            val b = m.groupValues[1]
            val src = tag(b, "source")
            var title = tag(b, "title")
            // Drops a trailing source credit only when the source is known, e.g. "Rates cut -
            // Mint" with source "Mint" becomes "Rates cut".
            if (src.isNotBlank()) title = title.removeSuffix(" - $src")
            val time = try {
                // A missing or non-RFC 1123 date fails to parse and becomes 0.
                ZonedDateTime.parse(tag(b, "pubDate"), DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli()
            } catch (_: Exception) {
                0L
            }
            // The filter runs before take, so max counts only kept headlines, and the lazy
            // sequence stops parsing once max are kept.
            NewsItem(company, title, src, tag(b, "link"), time)
        }.filter { it.title.isNotBlank() && !junk.containsMatchIn(it.title) }
            .take(max).toList()

    /**
     * The first substring match in list order wins, so "jiomart" and "ajio" sit before "jio" to
     * map to Reliance Retail, and "hotstar" sits before "jio" to map to JioHotstar.
     */
    private val brands = listOf(
        "reliance" to "Reliance Retail", "ajio" to "Reliance Retail", "jiomart" to "Reliance Retail",
        "amazon" to "Amazon", "flipkart" to "Flipkart", "myntra" to "Myntra",
        "swiggy" to "Swiggy", "zomato" to "Zomato", "blinkit" to "Blinkit",
        "zepto" to "Zepto", "bigbasket" to "BigBasket",
        "uber" to "Uber", "ola" to "Ola", "rapido" to "Rapido",
        "hotstar" to "JioHotstar",
        "airtel" to "Bharti Airtel", "jio" to "Reliance Jio", "vodafone" to "Vodafone Idea",
        "netflix" to "Netflix", "spotify" to "Spotify",
        "irctc" to "IRCTC", "indigo" to "IndiGo", "makemytrip" to "MakeMyTrip",
        "nykaa" to "Nykaa", "tata" to "Tata", "dmart" to "DMart",
        "hpcl" to "HPCL", "bpcl" to "BPCL", "indian oil" to "Indian Oil", "iocl" to "Indian Oil",
    )
    // "sbi card" comes before "sbi" so the card issuer wins over the plain bank.
    private val banks = listOf(
        "sbi card" to "SBI Card", "federal" to "Federal Bank", "axis" to "Axis Bank",
        "hdfc" to "HDFC Bank", "icici" to "ICICI Bank", "kotak" to "Kotak Mahindra Bank",
        "jupiter" to "Jupiter Money", "amazon pay" to "Amazon Pay", "idfc" to "IDFC First Bank",
        "yes bank" to "Yes Bank", "paytm" to "Paytm", "sbi" to "State Bank of India",
    )

    /**
     * Companies the user transacts with: card issuers, banks named in their accounts, plus known
     * brands among their merchants (brands only while fewer than 9 companies are collected).
     */
    fun companies(accounts: List<String>, cards: List<String>, shops: List<String>): List<String> {
        // Linked set drops duplicates and keeps order: card issuers, then account banks, then
        // brands.
        val out = linkedSetOf<String>()
        // Credit-card names → their issuer (any SBI card is SBI Card, not plain State Bank).
        cards.forEach { c ->
            val l = c.lowercase()
            (if ("sbi" in l) "SBI Card" else banks.firstOrNull { l.contains(it.first) }?.second)?.let { out.add(it) }
        }
        // Bank accounts → the bank, when named.
        accounts.forEach { a ->
            banks.firstOrNull { a.lowercase().contains(it.first) }?.let { out.add(it.second) }
        }
        // Merchants → known brands.
        shops.forEach { sh ->
            val l = sh.lowercase().replace(" ", "")
            // Spaces are removed on both sides, so "indian oil" matches "INDIANOIL". With 7
            // companies already collected, brands add at most 2.
            brands.firstOrNull { l.contains(it.first.replace(" ", "")) }?.let {
                if (out.size < 9) out.add(it.second)
            }
        }
        return out.toList()
    }
}
