/*
 * Keeps the app's ledger of SMS-derived and cash transactions in Compose state, along with cards,
 * category limits, merchant tags, payee answers and settings. save rewrites all of it as one JSON
 * file. Incoming messages pass through ingestMany, which adds placeholder rows, and then through
 * rebuild, which reruns Engine over every non-cash row and rewrites amount, merchant, class,
 * account and tag on each. The totals and period helpers all read the same txns list, windowed by
 * a monthly period that starts on the configured salary day. init must run first, because it sets
 * file, and save, load and exportJson all read it.
 */
package app.velletra

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.velletra.engine.Account
import app.velletra.engine.AcctType
import app.velletra.engine.BRow
import app.velletra.engine.Basis
import app.velletra.engine.Cls
import app.velletra.engine.Engine
import app.velletra.engine.Sms
import app.velletra.engine.StRow
import app.velletra.engine.Statements
import app.velletra.engine.Templates
import app.velletra.engine.merchantKey
import app.velletra.engine.sameMerchant
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * App-wide state: transactions, cards, limits, rules and settings,
 * persisted as one JSON file.
 */
object Store {
    /**
     * Set only by init. Touching it earlier throws; save catches that and logs it, but exportJson
     * and restoreFrom do not.
     */
    private lateinit var file: File
    /**
     * Guards init so repeated calls neither reload the file nor wipe in-memory state.
     */
    private var loaded = false
    /**
     * SecureBox is initialised before load because load may decrypt the stored AI key. A file that
     * exists but cannot be parsed falls back to the built-in cards and limits instead of crashing.
     */
    fun init(ctx: Context) {
        if (loaded) return; loaded = true
        file = File(ctx.applicationContext.filesDir, "littup.json")
        SecureBox.init(ctx)
        if (file.exists()) {
            try { load() } catch (e: Exception) { Log.e("LittUp","load failed",e); defaults() }
        } else defaults()
    }
    /**
     * Resets only cards and catLimits. Settings keep their current value and txns are whatever is
     * already in memory, which is empty on a first start.
     */
    private fun defaults() {
        cards.clear(); catLimits.clear()
        cards += CreditCard("axis","Axis Credit Card","",70000.0,50000.0,"axis")
        cards += CreditCard("sbicl","SBI SimplyCLICK","",50000.0,30000.0,"sbi")
        catLimits.putAll(mapOf("Shopping" to 9000.0,"Food" to 4000.0,"Fuel" to 6500.0,
            "Groceries" to 3000.0,"Subscription" to 2500.0,"Transport" to 1000.0,
            "Bills" to 3000.0,"Health" to 2000.0,"Misc" to 2000.0))
    }

    /**
     * The ledger is kept newest first: rebuild and addCash both sort by time descending after
     * changing it.
     */
    val txns = mutableStateListOf<Txn>()
    val cards = mutableStateListOf<CreditCard>()
    val catLimits = mutableStateMapOf<String, Double>()
    /**
     * Maps a merchantKey to the category the user last chose for that merchant. rebuild consults
     * it through rememberedTag.
     */
    val merchantTags = mutableStateMapOf<String, String>()
    var settings by mutableStateOf(Settings())
    /**
     * Values must be valid Cls names, because rebuild converts each one with Cls.valueOf and an
     * unknown name throws there.
     */
    val payeeRules = mutableStateMapOf<String, String>()   // payee key -> Cls name
    val accounts = mutableStateListOf<Account>()
    /**
     * Holds the number of messages the last Engine run skipped; it is updated on every rebuild.
     */
    val skippedCount = mutableStateOf(0)

    /**
     * Category names offered for tagging; this list includes Vehicle and People, which have no
     * default limit.
     */
    val CATS = listOf("Shopping","Food","Fuel","Groceries","Subscription","Transport","Bills","Health","Vehicle","People","Misc")
    /**
     * Display labels used as the tag of transfer rows, keyed by Cls name. A class missing from
     * this map gives those rows a null tag.
     */
    private val moveLabel = mapOf(
        "OWN" to "Own account", "SET_ASIDE" to "Set aside",
        "POT_OUT" to "Taken from pot", "CARD_BILL" to "Card bill",
        "WALLET" to "Wallet top-up", "INCOME" to "Income", "REVIEW" to "Needs your answer")

    /**
     * Serialises every field by hand, so any field added to Settings, CreditCard or Txn must also
     * be added here and in load. Nullable Txn fields are written as JSONObject.NULL so that str()
     * in load reads them back as null.
     */
    fun save() { try {
        val s = settings
        val o = JSONObject()
        o.put("settings", JSONObject().put("salary",s.salary).put("salaryDay",s.salaryDay)
          .put("monthLimit",s.monthLimit).put("warnPct",s.warnPct).put("upiLite",s.upiLite)
          .put("jupiterPot",s.jupiterPot).put("aiOn",s.aiOn)
          .put("openAiKey", encOrPlain(s.openAiKey).first).put("openAiKeyEnc", encOrPlain(s.openAiKey).second)
          .put("aiDailyLimit",s.aiDailyLimit).put("aiCalls",s.aiCalls).put("aiDay",s.aiDay)
          .put("themeMode",s.themeMode).put("myNames",s.myNames).put("dailyCap",s.dailyCap)
          .put("aiProvider",s.aiProvider).put("claudeKey",s.claudeKey)
          .put("lastScan",s.lastScan).put("chatModel",s.chatModel)
          .put("mayaUrl",s.mayaUrl).put("mayaToken",s.mayaToken).put("cardMode",s.cardMode)
          .put("openAiUrl",s.openAiUrl).put("newsUrl",s.newsUrl))
        // Card fields are written positionally in the same order the CreditCard constructor in
        // load reads them.
        val ca = JSONArray(); cards.forEach { ca.put(JSONObject().put("id",it.id).put("name",it.name)
            .put("last4",it.last4).put("limit",it.limit).put("cap",it.cap).put("keyword",it.keyword)) }
        o.put("cards", ca)
        val cl = JSONObject(); catLimits.forEach { (k,v) -> cl.put(k,v) }; o.put("catLimits", cl)
        val mt = JSONObject(); merchantTags.forEach { (k,v) -> mt.put(k,v) }; o.put("merchantTags", mt)
        val pr = JSONObject(); payeeRules.forEach { (k,v) -> pr.put(k,v) }; o.put("payeeRules", pr)
        // The key names here must match load exactly. Optional keys read with opt* there keep
        // older files loadable when a key is absent.
        val ta = JSONArray(); txns.forEach { t -> ta.put(JSONObject().put("id",t.id).put("time",t.time)
            .put("amount",t.amount).put("kind",t.kind.name).put("merchant",t.merchant)
            .put("cardId",t.cardId ?: JSONObject.NULL).put("bank",t.bankLabel)
            .put("tag",t.tag ?: JSONObject.NULL).put("status",t.status.name).put("sug",t.suggested)
            .put("known",t.known).put("raw",t.raw).put("bucket",t.bucket ?: JSONObject.NULL)
            .put("cash",t.cash).put("ai",t.ai).put("sender",t.sender).put("cls",t.cls)
            .put("why",t.why).put("acct",t.acct).put("dirOut",t.dirOut)
            .put("tagBy",t.tagBy).put("bal",t.bal).put("isCard",t.isCard)) }
        o.put("txns", ta)
        // The whole document is rewritten each time, and any failure is only logged, so callers
        // never learn that a save did not happen.
        file.writeText(o.toString()) } catch (e: Exception) { Log.e("LittUp","save failed",e) }
    }

    /** Encrypted key for storage; falls back to the plain key if encryption fails. */
    private fun encOrPlain(k: String): Pair<String, String> = try {
        // The first slot is stored as plain "openAiKey" and the second as "openAiKeyEnc". When
        // encryption succeeds the plain slot is empty; when it throws, the key goes to the plain
        // slot and the encrypted slot is empty.
        if (k.isBlank()) "" to "" else "" to SecureBox.encrypt(k)
    } catch (e: Exception) { k to "" }

    /**
     * Turns a stored JSON null back into a Kotlin null for the nullable Txn fields.
     */
    private fun str(o: JSONObject, k: String): String? = if (o.isNull(k)) null else o.getString(k)

    /**
     * Required keys such as salary, cards and txns use get*, so a file without them throws and
     * init falls back to defaults. The later keys use opt* with defaults, so files lacking them
     * still load.
     */
    private fun load() {
        val o = JSONObject(file.readText())
        val s = o.getJSONObject("settings")
        // Argument order is positional and must follow the Settings constructor. The URL defaults
        // come from a fresh Settings().
        settings = Settings(s.getDouble("salary"), s.getInt("salaryDay"), s.getDouble("monthLimit"),
            s.getInt("warnPct"), s.getDouble("upiLite"), s.getDouble("jupiterPot"), s.getBoolean("aiOn"),
            s.optString("openAiKey",""), s.optInt("aiDailyLimit",30), s.optInt("aiCalls",0),
            s.optString("aiDay",""), s.optInt("themeMode",0), s.optString("myNames",""), s.optDouble("dailyCap",0.0),
            s.optInt("aiProvider",0), s.optString("claudeKey",""),
            s.optLong("lastScan",0), s.optInt("chatModel",0), s.optString("mayaUrl",""),
            s.optString("mayaToken",""), s.optInt("cardMode",1),
            s.optString("openAiUrl",Settings().openAiUrl), s.optString("newsUrl",Settings().newsUrl))
        // A non-blank encrypted key overrides the plain one. If decryption fails, the plain slot's
        // value, usually empty, is kept.
        val enc = s.optString("openAiKeyEnc","")
        if (enc.isNotBlank()) try { settings = settings.copy(openAiKey = SecureBox.decrypt(enc)) }
            catch (e: Exception) { Log.e("LittUp", "key decrypt failed", e) }
        cards.clear(); val ca = o.getJSONArray("cards")
        for (i in 0 until ca.length()) { val c = ca.getJSONObject(i)
            cards += CreditCard(c.getString("id"), c.getString("name"), c.getString("last4"),
                c.getDouble("limit"), c.getDouble("cap"), c.getString("keyword")) }
        // catLimits is rebuilt from the file, so categories absent there end up with no limit.
        catLimits.clear(); val cl = o.getJSONObject("catLimits"); cl.keys().forEach { catLimits[it] = cl.getDouble(it) }
        // Keys are passed through merchantKey again so they match lookups.
        merchantTags.clear(); val mt = o.getJSONObject("merchantTags"); mt.keys().forEach { merchantTags[merchantKey(it)] = mt.getString(it) }
        // payeeRules is optional, so files without it still load, with no answers.
        payeeRules.clear(); o.optJSONObject("payeeRules")?.let { pr -> pr.keys().forEach { payeeRules[it] = pr.getString(it) } }
        // Stored rows are loaded as saved, then rebuild reruns the engine so derived fields follow
        // the current templates and answers. That rebuild also saves the file.
        txns.clear(); val ta = o.getJSONArray("txns")
        for (i in 0 until ta.length()) { val t = ta.getJSONObject(i)
            txns += Txn(t.getString("id"),t.getLong("time"),t.getDouble("amount"),
                Kind.valueOf(t.getString("kind")),t.getString("merchant"),str(t,"cardId"),
                t.getString("bank"),str(t,"tag"),Status.valueOf(t.getString("status")),
                t.getString("sug"),t.getBoolean("known"),t.getString("raw"),str(t,"bucket"),
                t.getBoolean("cash"),t.optInt("ai",0),t.optString("sender",""),
                t.optString("cls",""),t.optString("why",""),t.optString("acct",""),
                t.optBoolean("dirOut",true),t.optString("tagBy",""),
                t.optDouble("bal",-1.0),t.optBoolean("isCard",false)) }
        rebuild()
    }

    // ---- period window: configurable day-of-month; left = days to next anchor ----
    private val zone: ZoneId get() = ZoneId.systemDefault()
    /**
     * Example with salaryDay 25: on 10 March the anchor is 25 February, so offset 0 covers 25 Feb
     * to 25 Mar and offset 1 covers 25 Jan to 25 Feb. The day is clamped to 1..28 so
     * withDayOfMonth is valid in every month. The end bound is exclusive.
     */
    fun periodRange(offset: Int = 0): Pair<Long, Long> {
        val today = LocalDate.now(zone)
        val d = settings.salaryDay.coerceIn(1, 28)
        val anchor = if (today.dayOfMonth >= d) today.withDayOfMonth(d) else today.minusMonths(1).withDayOfMonth(d)
        val start = anchor.minusMonths(offset.toLong())
        val end = start.plusMonths(1)
        return start.atStartOfDay(zone).toInstant().toEpochMilli() to end.atStartOfDay(zone).toInstant().toEpochMilli()
    }
    fun periodStartDate(offset: Int = 0) = java.time.Instant.ofEpochMilli(periodRange(offset).first).atZone(zone).toLocalDate()
    /**
     * Example: on 10 March with the period ending 25 March this returns 15. The floor of 1 keeps
     * dailyAllowance from dividing by zero.
     */
    fun daysLeft(): Int {
        val end = java.time.Instant.ofEpochMilli(periodRange(0).second).atZone(zone).toLocalDate()
        return java.time.temporal.ChronoUnit.DAYS.between(LocalDate.now(zone), end).toInt().coerceAtLeast(1)
    }

    private fun inRange(t: Txn, r: Pair<Long, Long>) = t.time in r.first until r.second
    /**
     * The basis-independent filter: it drops ignored rows and transfers only. netSwipe, onCards,
     * cardUsed, todaySpent and dailySpend use it instead of Basis.
     */
    private fun counts(t: Txn) = t.status != Status.IGNORED && t.kind != Kind.TRANSFER

    fun periodTxns(offset: Int = 0): List<Txn> {
        val r = periodRange(offset)
        return txns.filter { inRange(it, r) && counts(it) }
    }

    // ---- totals ----
    /** True when card mode 1 (bill basis) is selected. */
    fun billBasis(): Boolean = settings.cardMode == 1

    /**
     * Packs the fields Basis needs: is-debit, on-card, class, direction, is-refund and amount. A
     * credit counts as a refund only when it is tagged "Refund".
     */
    private fun brow(t: Txn) = BRow(t.kind == Kind.DEBIT, t.isCard, t.cls,
        t.dirOut, t.kind == Kind.CREDIT && t.tag == "Refund", t.amount)

    /**
     * Whether a row is spend or refund depends on Basis and on the card mode, so card rows may
     * count differently under bill basis.
     */
    fun countsAsSpend(t: Txn) = t.status != Status.IGNORED && Basis.spend(brow(t), billBasis())
    fun countsAsRefund(t: Txn) = t.status != Status.IGNORED && Basis.refund(brow(t), billBasis())

    /**
     * The shared input for spent, refunds, catSpent, untaggedAmount and spentByAccount: rows in
     * the period that Basis counts either way.
     */
    private fun counted(offset: Int): List<Txn> {
        val r = periodRange(offset)
        return txns.filter { inRange(it, r) && (countsAsSpend(it) || countsAsRefund(it)) }
    }
    fun spent(offset: Int = 0) = counted(offset).filter { countsAsSpend(it) }.sumOf { it.amount }
    fun refunds(offset: Int = 0) = counted(offset).filter { countsAsRefund(it) }.sumOf { it.amount }
    /**
     * Can be negative when refunds in the period exceed counted spend.
     */
    fun net(offset: Int = 0) = spent(offset) - refunds(offset)

    /** All debits minus refunds in the period, regardless of the spend basis. */
    fun netSwipe(offset: Int = 0): Double {
        // Uses kind and the Refund tag only, so card swipes count here even when bill basis
        // excludes them from spent().
        val p = periodTxns(offset)
        return p.filter { it.kind == Kind.DEBIT }.sumOf { it.amount } -
               p.filter { it.kind == Kind.CREDIT && it.tag == "Refund" }.sumOf { it.amount }
    }

    /**
     * Same arithmetic as netSwipe, restricted to rows the engine marked as credit-card.
     */
    fun onCards(offset: Int = 0): Double {
        val p = periodTxns(offset).filter { it.isCard }
        return p.filter { it.kind == Kind.DEBIT }.sumOf { it.amount } -
               p.filter { it.kind == Kind.CREDIT && it.tag == "Refund" }.sumOf { it.amount }
    }

    /** Card-bill payments moved out in the period. */
    fun cardBillsPaid(offset: Int = 0) = movedTotal("CARD_BILL", offset)

    /** Income received in the period (INCOME rows coming in). */
    fun income(offset: Int = 0): Double {
        // Filters on the engine class and direction, not on kind, so it includes INCOME rows that
        // rebuild turned into transfers.
        val r = periodRange(offset)
        return txns.filter { inRange(it, r) && it.cls == "INCOME" && !it.dirOut && it.status != Status.IGNORED }.sumOf { it.amount }
    }
    /** Every debit not ignored, newest first. */
    val expenses: List<Txn> get() = txns.filter { it.kind == Kind.DEBIT && it.status != Status.IGNORED }

    /** Untagged debit spend in the current period. */
    fun untaggedAmount(): Double = counted(0).filter { it.kind == Kind.DEBIT && it.status == Status.UNTAGGED }.sumOf { it.amount }

    /** Untagged non-transfer rows; REVIEW transfers are counted separately
     *  via reviewGroups(). */
    fun pendingCount(): Int = txns.count { it.status == Status.UNTAGGED && it.kind != Kind.TRANSFER }

    /** Open REVIEW rows grouped by merchant key. */
    fun reviewGroups(): List<Triple<String, String, List<Txn>>> =
        txns.filter { it.cls == "REVIEW" && it.status != Status.IGNORED }
            .groupBy { merchantKey(it.merchant) }
            .map { (k, v) -> Triple(k, v.first().merchant, v) }

    /**
     * Counts distinct merchant keys, not rows.
     */
    fun reviewCount(): Int = reviewGroups().size

    /**
     * A row counts only if its tag equals the category exactly and Basis treats it as spend.
     */
    fun catSpent(cat: String, offset: Int = 0) =
        counted(offset).filter { it.kind == Kind.DEBIT && it.tag == cat && countsAsSpend(it) }.sumOf { it.amount }

    /** This card's debits in the period, net of refunds. */
    fun cardUsed(c: CreditCard, offset: Int = 0): Double {
        // Matches on cardId, which rebuild sets only when a registered card has the event's last4.
        val p = periodTxns(offset).filter { it.cardId == c.id }
        return p.filter { it.kind == Kind.DEBIT }.sumOf { it.amount } -
               p.filter { it.kind == Kind.CREDIT && it.tag == "Refund" }.sumOf { it.amount }
    }

    /**
     * Not clamped, so overspending gives a value above 1. A limit of zero or less yields 0.
     */
    fun monthUsedFrac(): Double = if (settings.monthLimit > 0) net() / settings.monthLimit else 0.0
    /**
     * Clamped at 0 once net spend passes the salary.
     */
    fun salaryLeftFrac(): Double = if (settings.salary > 0) ((settings.salary - net()) / settings.salary).coerceAtLeast(0.0) else 0.0
    /**
     * Auto-registered cards have cap 0, so this returns 0 for them.
     */
    fun cardLeftFrac(c: CreditCard): Double = if (c.cap > 0) ((c.cap - cardUsed(c)) / c.cap).coerceAtLeast(0.0) else 0.0

    /**
     * Built from the body hash and the minute of arrival, so identical text arriving within the
     * same minute gets the same id.
     */
    private fun makeId(body: String, time: Long) = "${body.hashCode()}_${time / 60000}"

    /** Card for a message: a matching last4 first; a keyword match only when
     *  the text mentions "card". */
    fun matchCard(last4: String?, lower: String): CreditCard? {
        // Expects lower to be the already-lowercased message text, since only the keyword is
        // lowercased before comparing. A blank last4 on a card never matches.
        if (last4 != null) cards.firstOrNull { it.last4.isNotBlank() && it.last4 == last4 }?.let { return it }
        if (!lower.contains("card")) return null
        return cards.firstOrNull { it.keyword.isNotBlank() && lower.contains(it.keyword.lowercase()) }
    }

    /** Adds each recognised message as an untagged row, skipping near-duplicates
     *  within ten minutes; returns how many were added. */
    fun ingestMany(list: List<Triple<String, String, Long>>): Int {
        // Rows are added with amount 0, an empty merchant and a Misc suggestion. The rebuild at
        // the end fills in their real values from the engine.
        var added = 0
        list.forEach { (sender, body, time) ->
            Agents.billFrom(sender, body)
            // skip messages the templates reject or cannot parse
            if (Templates.skipReason(sender, body) != null) return@forEach
            // Templates.extract is called only as a gate here; its result is not used, and rebuild
            // parses the message again through Engine.
            if (Templates.extract(sender, body) == null) return@forEach
            // Duplicates are compared on normalised text within ten minutes. Cash rows are
            // excluded because their raw text is a fixed placeholder.
            val nb = Templates.norm(body)
            val dup = txns.any { !it.cash && Templates.norm(it.raw) == nb && abs(it.time - time) < 10 * 60_000 }
            // A later message with the same text more than ten minutes away is treated as new.
            if (dup) return@forEach
            val t = Txn(makeId(body, time), time, 0.0, Kind.DEBIT, "", null,
                sender, null, Status.UNTAGGED, "Misc", false, body, null, false, 0, sender)
            txns += t; added++
        }
        // Rebuild, and with it save, runs once per batch rather than per message.
        if (added > 0) rebuild()
        return added
    }

    /**
     * Returns the single row this call added, or null when the message was rejected, was a
     * duplicate, or received no engine event in rebuild.
     */
    fun ingest(sender: String, body: String, time: Long): Txn? {
        val before = txns.map { it.id }.toSet()
        ingestMany(listOf(Triple(sender, body, time)))
        return txns.firstOrNull { it.id !in before }
    }

    /** Tag remembered for this merchant: the exact key first, else the first
     *  key that sameMerchant accepts. */
    fun rememberedTag(display: String): String? {
        // Exact-key hits win. Otherwise the first fuzzy match in map iteration order is used, so
        // two similar keys can compete.
        val k = merchantKey(display)
        merchantTags[k]?.let { return it }
        return merchantTags.entries.firstOrNull { sameMerchant(it.key, k) }?.value
    }

    /** Re-runs the engine over all non-cash rows with the user's answers,
     *  then applies its results back onto the ledger. */
    fun rebuild() {
        // Cash rows never reach the engine, and a blank sender is sent as "BANK".
        val sms = txns.filter { !it.cash }.map { Sms(it.id, it.sender.ifBlank { "BANK" }, it.raw, it.time) }
        val names = settings.myNames.split(",").map { it.trim() }.filter { it.isNotBlank() }
        // Throws if a stored answer is not a valid Cls name.
        val answers = payeeRules.mapValues { Cls.valueOf(it.value) }
        val res = Engine.run(sms, names, answers)
        val byId = res.events.associateBy { it.sms.id }
        accounts.clear(); accounts.addAll(res.accounts)
        skippedCount.value = res.skipped.size
        // New credit-card accounts are registered before the loop, so the card lookup below
        // already sees them.
        syncCards(res.accounts)
        val out = ArrayList<Txn>(txns.size)
        txns.forEach { t ->
            if (t.cash) { out += t; return@forEach }
            // A non-cash row that the engine returns no event for is left out of the new ledger.
            val ev = byId[t.id] ?: return@forEach
            val cls = ev.cls
            val card = if (ev.x.acctType == AcctType.CREDIT_CARD)
                cards.firstOrNull { it.last4 == ev.x.last4 } else null
            val (sug, known) = Suggest.guess(ev.display)
            // Person payments with no known category are suggested as People.
            val sugCls = if (cls == Cls.PERSON && !known) "People" else sug
            val remembered = rememberedTag(ev.display)
            // Engine output replaces amount, merchant, card, account and balance; a missing
            // balance is stored as -1. Tag, status, tagBy and ai carry over from the old row
            // unless a branch below changes them.
            val nt = t.copy(amount = ev.x.amount, merchant = ev.display, cardId = card?.id,
                bankLabel = card?.name ?: ev.x.bank, sender = t.sender.ifBlank { "BANK" },
                cls = cls.name, why = ev.why, acct = accountName(res.accounts, ev.accountId),
                dirOut = ev.x.out, bal = ev.x.balance ?: -1.0,
                isCard = ev.x.acctType == AcctType.CREDIT_CARD)
            out += when {
                // Decision order: user-tagged or ignored rows keep their tag and status and only
                // get a fresh suggestion; then a remembered merchant tag; then a known suggestion.
                // Anything else becomes untagged, keeping an AI suggestion when ai is 2.
                cls == Cls.SPEND || cls == Cls.PERSON -> {
                    val mine = t.tagBy == "user" || t.status == Status.IGNORED
                    if (mine) nt.copy(kind = Kind.DEBIT, suggested = sugCls)
                    else when {
                        remembered != null -> nt.copy(kind = Kind.DEBIT, tag = remembered,
                            status = Status.TAGGED, suggested = remembered, known = true, tagBy = "auto")
                        known -> nt.copy(kind = Kind.DEBIT, tag = sugCls,
                            status = Status.TAGGED, suggested = sugCls, known = true, tagBy = "auto")
                        else -> nt.copy(kind = Kind.DEBIT, tag = null, status = Status.UNTAGGED,
                            suggested = if (t.ai == 2) t.suggested else sugCls, known = false, tagBy = "")
                    }
                }
                // Refunds become credits tagged Refund unless the user chose a tag. An ignored
                // refund stays ignored.
                cls == Cls.REFUND -> nt.copy(kind = Kind.CREDIT,
                    tag = if (t.tagBy == "user") t.tag else "Refund",
                    status = if (t.status == Status.IGNORED) Status.IGNORED else Status.TAGGED, suggested = "Refund")
                // Unanswered transfers keep Untagged status so they stay open for an answer,
                // unless the user ignored them.
                cls == Cls.REVIEW -> nt.copy(kind = Kind.TRANSFER, tag = moveLabel[cls.name],
                    status = if (t.status == Status.IGNORED) Status.IGNORED else Status.UNTAGGED)
                else -> nt.copy(kind = Kind.TRANSFER, tag = moveLabel[cls.name], status = Status.TAGGED)
            }
        }
        // Restores newest-first order, which the ledger screens and firstOrNull lookups rely on.
        if (out.size > 1) out.sortByDescending { it.time }
        txns.clear(); txns += out
        save()
    }

    /**
     * An unknown account id gives an empty name.
     */
    private fun accountName(list: List<Account>, id: String) =
        list.firstOrNull { it.id == id }?.let { acctLabel(it) } ?: ""

    /** The registered card's name for a credit-card account, otherwise the
     *  account's own name. */
    fun acctLabel(a: Account): String =
        cards.firstOrNull { it.last4 == a.last4 && a.type == AcctType.CREDIT_CARD }?.name ?: a.name

    /** Registers discovered credit-card accounts that no card matches yet,
     *  filling in last4 on a keyword card of the same bank when there is one. */
    private fun syncCards(found: List<Account>) {
        // A card that already has this last4, or an auto card made earlier for this account, stops
        // a second registration.
        found.filter { it.type == AcctType.CREDIT_CARD }.forEach { a ->
            if (cards.any { it.last4 == a.last4 || it.id == "auto-${a.id}" }) return@forEach
            val bk = a.bank.lowercase()
            // Example: a card with keyword "axis" and blank last4 absorbs the first discovered
            // credit-card account whose bank name contains "axis".
            val idx = cards.indexOfFirst { it.last4.isBlank() && it.keyword.isNotBlank() &&
                bk.contains(it.keyword.lowercase()) }
            // Otherwise a new card is added with the available limit as its limit and cap 0.
            if (idx >= 0) cards[idx] = cards[idx].copy(last4 = a.last4 ?: "")
            else cards += CreditCard("auto-${a.id}", a.name, a.last4 ?: "",
                a.availLimit ?: 0.0, 0.0, "")
        }
    }

    /** An account's rows in the period as statement rows. */
    fun statementRows(acct: String, offset: Int): List<StRow> {
        // Unlike the totals, this keeps transfers, so statements show every money movement of the
        // account.
        val r = periodRange(offset)
        return txns.filter { !it.cash && it.acct == acct && it.status != Status.IGNORED && inRange(it, r) }.map { it.toRow() }
    }

    /** Same, for an explicit time range. */
    fun statementRowsIn(acct: String, r: Pair<Long, Long>): List<StRow> {
        // The window is start-inclusive and end-exclusive, the same as inRange.
        return txns.filter { !it.cash && it.acct == acct && it.status != Status.IGNORED &&
                it.time >= r.first && it.time < r.second }.map { it.toRow() }
    }

    /**
     * The stored -1 balance sentinel becomes null here.
     */
    fun Txn.toRow() = StRow(time, amount, dirOut, cls, merchant, tag,
        if (bal >= 0) bal else null, kind == Kind.DEBIT, kind == Kind.CREDIT && tag == "Refund")

    /** This period's counted spend by account, largest first. */
    fun spentByAccount(offset: Int = 0): List<Pair<String, Double>> =
        counted(offset).filter { countsAsSpend(it) }
            .groupBy { it.acct.ifBlank { if (it.cash) "Cash" else it.bankLabel } }
            .entries.map { (k, v) -> k to v.sumOf { it.amount } }
            .sortedByDescending { it.second }

    /** Last [days] calendar days' debit spend, oldest first. */
    fun dailySpend(days: Int = 7): List<Double> {
        val today = LocalDate.now(zone)
        return (days - 1 downTo 0).map { k ->
            val d = today.minusDays(k.toLong())
            val s = d.atStartOfDay(zone).toInstant().toEpochMilli()
            val e = d.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            txns.filter { it.time in s until e && counts(it) && it.kind == Kind.DEBIT }.sumOf { it.amount }
        }
    }

    /** This period's card debits by account, largest first
     *  (ignored rows excluded upstream). */
    fun spentOnCards(offset: Int = 0): List<Pair<String, Double>> =
        periodTxns(offset).filter { it.isCard && it.kind == Kind.DEBIT }
            .groupBy { it.acct.ifBlank { it.bankLabel } }
            .entries.map { (k, v) -> k to v.sumOf { it.amount } }
            .sortedByDescending { it.second }

    /** Hands the period's card rows and non-card rows to Statements.cashView. */
    fun cashView(offset: Int): Statements.CashView {
        // Transfers are included. Only ignored rows and rows outside the period are dropped.
        val r = periodRange(offset)
        val rows = txns.filter { it.status != Status.IGNORED && inRange(it, r) }
        return Statements.cashView(rows.filter { it.isCard }.map { it.toRow() },
                                   rows.filter { !it.isCard }.map { it.toRow() })
    }

    // ---- review answers ----
    fun answerReview(key: String, cls: Cls) { payeeRules[key] = cls.name; rebuild() }
    /**
     * Removing an answer lets the engine classify that payee on its own again at the rebuild.
     */
    fun unanswerReview(key: String) { payeeRules.remove(key); rebuild() }

    /** Puts one exact tag state back (tag, status, tagBy). */
    fun restoreTxn(id: String, tag: String?, status: Status, tagBy: String) {
        // Does nothing when no row has this id.
        update(id) { it.copy(tag = tag, status = status, tagBy = tagBy) }
    }

    /** Replaces the ledger with the given JSON, keeping the current AI key and
     *  token; on failure the previous file is reloaded and the error rethrown. */
    fun restoreFrom(json: String) {
        // The previous file is read first so a failed import can be written back; on a new
        // install it is saved first. A failure in that reload also propagates.
        if (!file.exists()) save()
        // Read before the import so a failed load can write this text back and reload it.
        val prev = file.readText()
        // The current AI key and token override whatever the imported JSON holds.
        val keepKey = settings.openAiKey; val keepTok = settings.mayaToken
        try {
            file.writeText(json); load()
            settings = settings.copy(openAiKey = keepKey, mayaToken = keepTok); save()
        } catch (e: Exception) { file.writeText(prev); load(); throw e }
    }

    /**
     * Replaces the whole settings object, so callers pass a full copy.
     */
    fun saveSettings(s: Settings) { settings = s; save() }

    /** Saves, then returns the stored JSON. */
    fun exportJson(): String { save(); return file.readText() }

    // ---- daily allowance ----
    private fun dayStart(): Long =
        LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()

    /**
     * Counts only rows at or after local midnight and ignores the spend basis. The result never
     * drops below 0.
     */
    fun todaySpent(): Double {
        val t0 = dayStart()
        val rows = txns.filter { it.time >= t0 && counts(it) }
        return (rows.filter { it.kind == Kind.DEBIT }.sumOf { it.amount } -
                rows.filter { it.kind == Kind.CREDIT && it.tag == "Refund" }.sumOf { it.amount })
            .coerceAtLeast(0.0)
    }

    /** The fixed daily cap if set, else the limit left before today spread
     *  over the days left in the period. */
    fun dailyAllowance(): Double = when {
        // Example without a cap: monthLimit 30000, netSwipe 12000 including 1000 spent today, and
        // 10 days left gives (30000 - 11000) / 10 = 1900. Today's spend is excluded so the
        // allowance does not shrink during the day.
        settings.dailyCap > 0 -> settings.dailyCap
        else -> ((settings.monthLimit - (netSwipe() - todaySpent())) / daysLeft()).coerceAtLeast(0.0)
    }

    /**
     * Sums outgoing rows of one engine class, such as CARD_BILL, by class name and direction
     * rather than by kind.
     */
    fun movedTotal(cls: String, offset: Int = 0): Double {
        val r = periodRange(offset)
        return txns.filter { inRange(it, r) && it.cls == cls && it.dirOut && it.status != Status.IGNORED }.sumOf { it.amount }
    }

    /**
     * The id comes from the current millisecond. The cash flag keeps the engine from ever
     * rewriting this row during rebuild.
     */
    fun addCash(amount: Double, note: String, tag: String) {
        val now = System.currentTimeMillis()
        txns += Txn("cash_$now", now, amount, Kind.DEBIT, note.ifBlank { "Cash" },
            null, "Cash", tag, Status.TAGGED, tag, true, "Cash entry", null, true)
        if (txns.size > 1) txns.sortByDescending { it.time }; save()
    }

    /**
     * Saves only when the id is found.
     */
    private fun update(id: String, f: (Txn) -> Txn) {
        val i = txns.indexOfFirst { it.id == id }
        if (i >= 0) { txns[i] = f(txns[i]); save() }
    }

    /** Tagging debits spreads to same-merchant debits (never overrides your own taps). */
    fun tag(id: String, tag: String) {
        // The row is read before the update, so the checks below see its kind and merchant as they
        // were.
        val t = txns.find { it.id == id } ?: return
        update(id) { it.copy(tag = tag, status = Status.TAGGED, tagBy = "user") }
        // "Unknown" stands for any payee the SMS did not name, so it is not remembered as a shop.
        if (t.kind == Kind.DEBIT && t.merchant != "Unknown") {
            val k = merchantKey(t.merchant); merchantTags[k] = tag
            for (i in txns.indices) {
                val o = txns[i]
                // Rows the user tagged or ignored are skipped, since both set tagBy to "user".
                if (o.id != id && o.tagBy != "user" && o.kind == Kind.DEBIT && sameMerchant(k, merchantKey(o.merchant)))
                    txns[i] = o.copy(tag = tag, status = Status.TAGGED, tagBy = "auto")
            }
        }
        save()
    }
    /**
     * Marking the row as user-set keeps rebuild from auto-tagging it later.
     */
    fun ignore(id: String) = update(id) { it.copy(status = Status.IGNORED, tagBy = "user") }

    // ---- AI suggestions ----
    fun aiKey(): String = settings.openAiKey
    /**
     * Only unknown, untouched debits with no bucket qualify, and once ai leaves 0 the row is never
     * offered again.
     */
    fun aiReady(t: Txn) = settings.aiOn && aiKey().isNotBlank() && t.ai == 0 && !t.known &&
        t.kind == Kind.DEBIT && t.bucket == null
    /** Counts one AI call against the daily limit, resetting the count on a new
     *  day; false once the limit is reached. */
    fun takeAiCall(): Boolean {
        // Counts calls per calendar day, read without the store's zone.
        val today = LocalDate.now().toString()
        val s = settings.let { if (it.aiDay != today) it.copy(aiCalls = 0, aiDay = today) else it }
        // At the limit the reset day is kept in memory but not saved.
        if (s.aiCalls >= s.aiDailyLimit) { settings = s; return false }
        settings = s.copy(aiCalls = s.aiCalls + 1); save(); return true
    }
    /**
     * ai = 1 marks the row as claimed, so aiReady rejects it until setSuggestion records an
     * outcome.
     */
    fun claimAi(t: Txn): Boolean {
        if (!aiReady(t) || !takeAiCall()) return false
        update(t.id) { it.copy(ai = 1) }; return true
    }
    /**
     * ai 2 means a suggestion arrived and rebuild keeps it; ai 3 means none arrived and the
     * previous suggestion stays.
     */
    fun setSuggestion(id: String, tag: String?) = update(id) {
        it.copy(ai = if (tag != null) 2 else 3, suggested = tag ?: it.suggested)
    }
}
