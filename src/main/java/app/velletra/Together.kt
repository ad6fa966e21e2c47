package app.velletra

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.velletra.engine.Group
import app.velletra.engine.Groups
import app.velletra.engine.Kid
import app.velletra.engine.KidReport
import app.velletra.engine.Packet
import app.velletra.engine.Pocket
import app.velletra.engine.PocketPay
import app.velletra.engine.PocketPlan
import app.velletra.engine.TJson
import app.velletra.engine.Transfer
import app.velletra.engine.Upi
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * Groups, trips and family pocket money kept on this phone (together.json in filesDir) and
 * shared with the others as sealed packets through the share sheet. [rev] goes up on every change.
 */
object Together {
    private var file: File? = null
    var rev by mutableIntStateOf(0)
        private set
    var groups by mutableStateOf(listOf<Group>())
        private set
    var kids by mutableStateOf(listOf<Kid>())
        private set
    /** The plan received from a parent: set only on a kid's phone. */
    var plan by mutableStateOf<PocketPlan?>(null)
        private set
    private var planCode = ""
    /** The code this parent seals plans under; the kids type it once. */
    var familyCode = ""
        private set
    private var me by mutableStateOf("")
    var myUpi by mutableStateOf("")
        private set
    /** Set by [needName]: the page asks for the name and UPI ID. */
    var askName by mutableStateOf(false)

    /** Loads this phone's file; again only when the files folder changes. */
    fun init(ctx: Context) {
        val f = File(ctx.filesDir, "together.json")
        if (f == file) return
        file = f
        // A missing or unreadable file starts empty.
        val o = try { JSONObject(f.readText()) } catch (e: Exception) { JSONObject() }
        fun <T> list(k: String, read: (JSONObject) -> T) =
            o.optJSONArray(k)?.let { a -> (0 until a.length()).map { read(a.getJSONObject(it)) } } ?: emptyList()
        me = o.optString("me"); myUpi = o.optString("upi")
        familyCode = o.optString("family"); planCode = o.optString("planCode")
        groups = list("groups") { TJson.group(it) }
        kids = list("kids") { TJson.kid(it) }
        plan = o.optJSONObject("plan")?.let { TJson.plan(it) }
        if (familyCode.isBlank()) { familyCode = Packet.newCode(); save() }
    }

    private fun save() {
        rev++
        val o = JSONObject().put("me", me).put("upi", myUpi).put("family", familyCode).put("planCode", planCode)
            .put("groups", JSONArray().also { a -> groups.forEach { a.put(TJson.group(it)) } })
            .put("kids", JSONArray().also { a -> kids.forEach { a.put(TJson.kid(it)) } })
        plan?.let { o.put("plan", TJson.plan(it)) }
        try { file?.writeText(o.toString()) } catch (e: Exception) { }
    }

    /** My name as the others see it; falls back to the first of the names set for my own accounts. */
    fun meName(): String = me.ifBlank { Store.settings.myNames.substringBefore(',').trim() }

    fun setMe(name: String, upi: String) { me = name.trim(); myUpi = upi.trim(); save() }

    fun newId(prefix: String) = prefix + "_" + UUID.randomUUID().toString().take(8)

    /** Today as an epoch-day, and the epoch-day of a time, in the phone's zone ([Pocket] counts in days). */
    fun today(): Long = LocalDate.now().toEpochDay()
    fun day(t: Long): Long = Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()

    fun add(g: Group) { groups = listOf(g) + groups; save() }

    fun update(groupId: String, f: (Group) -> Group) {
        groups = groups.map { if (it.id == groupId) f(it) else it }; save()
    }

    fun remove(groupId: String) { groups = groups.filterNot { it.id == groupId }; save() }

    /** Adds the kid, or replaces the one with the same id. */
    fun putKid(k: Kid) {
        kids = if (kids.any { it.id == k.id }) kids.map { if (it.id == k.id) k else it } else kids + k; save()
    }

    /** Opens the UPI app on a pay link; false when no UPI app is installed. */
    fun pay(ctx: Context, upi: String, name: String, amount: Double, note: String): Boolean {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(Upi.payLink(upi, name, amount, note)))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // startActivity throws when no app takes upi: links.
        return try { ctx.startActivity(i); true } catch (e: Exception) { false }
    }

    fun shareText(ctx: Context, text: String, title: String) {
        val i = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        ctx.startActivity(Intent.createChooser(i, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun send(ctx: Context, type: String, body: JSONObject, code: String, what: String) =
        shareText(ctx, "$what from ${meName()} on MoneyTrail. Open it with MoneyTrail and the code I give you.\n" +
            Packet.seal(TJson.wrap(type, meName(), body), code), "Send $what")

    /** Shares the group sealed under its code, with my current name and UPI ID on my member. */
    fun sendGroup(ctx: Context, group: Group) {
        val g = groups.find { it.id == group.id } ?: group
        val mine = g.copy(members = g.members.map { if (it.id == g.meId) it.copy(name = meName(), upi = myUpi) else it })
        if (mine != g) update(g.id) { mine }
        send(ctx, "group", TJson.group(mine, full = false), mine.code, if (g.trip) "Trip ${g.name}" else "Split ${g.name}")
    }

    fun sendPlan(ctx: Context, kid: Kid) {
        val p = PocketPlan(meName(), myUpi, kid.name, kid.pocket, kid.weekly, kid.startDay, System.currentTimeMillis())
        send(ctx, "plan", TJson.plan(p), familyCode, "Pocket money plan for ${kid.name}")
    }

    fun sendReport(ctx: Context) {
        val p = plan ?: return
        send(ctx, "report", TJson.report(report(p)), planCode, "Pocket money report")
    }

    /** This cycle of the kid's own ledger against the plan. */
    fun report(p: PocketPlan): KidReport {
        val cs = Pocket.cycleStart(p.weekly, p.startDay, today())
        val spends = Store.txns.filter { Store.countsAsSpend(it) && day(it.time) >= cs }.sortedByDescending { it.time }
        return KidReport(
            name = p.kidName, time = System.currentTimeMillis(), cycleStart = cs, pocket = p.pocket,
            spent = spends.sumOf { it.amount },
            byTag = spends.groupBy { it.tag ?: "Untagged" }.map { (t, l) -> t to l.sumOf { it.amount } }.sortedByDescending { it.second },
            recent = spends.take(5).map { it.merchant to it.amount },
        )
    }

    /**
     * A shared packet opened from an intent: tried under every code this phone knows, else the
     * user is asked for it. False when the intent carries no packet.
     */
    fun receive(activity: Activity, intent: Intent): Boolean {
        @Suppress("DEPRECATION")
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
            ?: (intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: intent.data)?.let { u ->
                try { activity.contentResolver.openInputStream(u)?.use { it.bufferedReader().readText() } } catch (e: Exception) { null }
            }
        if (text == null || !Packet.isPacket(text)) return false
        val codes = (groups.map { it.code } + familyCode + planCode).filter { it.isNotBlank() }.distinct()
        for (c in codes) Packet.open(text, c)?.let { take(activity, it, c); return true }
        val field = EditText(activity).apply { hint = "Code" }
        AlertDialog.Builder(activity).setTitle("Enter the code they gave you").setView(field)
            .setPositiveButton("Open") { _, _ ->
                val c = Packet.norm(field.text.toString())
                val json = Packet.open(text, c)
                if (json == null) Toast.makeText(activity, "Wrong code: nothing was added", Toast.LENGTH_LONG).show()
                else take(activity, json, c)
            }
            .setNegativeButton("Cancel", null).show()
        return true
    }

    private fun take(activity: Activity, json: String, code: String) {
        val o = JSONObject(json)
        val body = o.getJSONObject("body")
        when (o.getString("type")) {
            "group" -> {
                val theirs = TJson.group(body)
                AskBus.page = if (theirs.trip) "trip" else "split"
                val mine = groups.find { it.id == theirs.id }
                val named = theirs.members.filter { Groups.nameMatch(it.name, meName()) }
                if (mine != null) update(mine.id) { Groups.merge(it, theirs) }
                // A new group: I am the member with my name, or the one I pick.
                else if (named.size == 1) add(theirs.copy(meId = named[0].id, code = code))
                else AlertDialog.Builder(activity).setTitle("Which one is you?")
                    .setItems(theirs.members.map { it.name }.toTypedArray()) { _, i ->
                        add(theirs.copy(meId = theirs.members[i].id, code = code))
                    }.show()
            }
            "plan" -> {
                val p = TJson.plan(body)
                plan = p; planCode = code
                if (me.isBlank()) me = p.kidName
                save(); AskBus.page = "family"
            }
            "report" -> {
                val r = TJson.report(body)
                kids = kids.map { if (it.name.equals(r.name, ignoreCase = true)) it.copy(report = r) else it }
                save(); AskBus.page = "family"
            }
        }
        Toast.makeText(activity, "Added from ${o.optString("from").ifBlank { "them" }}", Toast.LENGTH_SHORT).show()
    }

    /**
     * Ticks off what the bank messages account for: group settle-ups ([Groups.matchBank]) and a
     * due kid's pocket money paid to their name. Returns how many were ticked off.
     */
    fun matchBank(): Int {
        val moves = Store.txns.filter { it.merchant.isNotBlank() }
        val byId = moves.associateBy { it.id }
        val hits = Groups.matchBank(groups, moves.map { Groups.BankMove(it.id, it.time, it.amount, it.merchant, !it.dirOut) })
        if (hits.isNotEmpty()) groups = groups.map { g ->
            val t = hits.filter { it.groupId == g.id }.map {
                Transfer(it.moveId, byId[it.moveId.removePrefix("sms:")]?.time ?: System.currentTimeMillis(),
                    it.from, it.to, it.amount, "SETTLE", "Seen in your bank messages")
            }
            if (t.isEmpty()) g else g.copy(transfers = t + g.transfers)
        }
        var n = hits.size
        val today = today()
        kids = kids.map { k ->
            if (!Pocket.due(k, today, ::day)) return@map k
            val cs = Pocket.cycleStart(k.weekly, k.startDay, today)
            val t = moves.firstOrNull { t ->
                t.dirOut && day(t.time) >= cs && Groups.nameMatch(k.name, t.merchant) &&
                    Math.abs(t.amount - k.pocket) <= 1 && k.paid.none { it.note == "sms:${t.id}" }
            } ?: return@map k
            n++
            k.copy(paid = listOf(PocketPay(t.time, t.amount, "sms:${t.id}")) + k.paid)
        }
        if (n > 0) save()
        return n
    }
}

/** True (and the page asks for it) while my name is not set: nothing is sent without it. */
fun needName(ctx: Context): Boolean {
    if (Together.meName().isNotBlank()) return false
    Together.askName = true
    Toast.makeText(ctx, "Add your name first", Toast.LENGTH_SHORT).show()
    return true
}
