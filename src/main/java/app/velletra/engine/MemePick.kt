package app.velletra.engine

object MemePick {

    /** Minimum gap between any two memes. */
    private const val gap = 2 * 60_000L          // ~2 minutes

    /** Per-moment: not the same moment twice inside a day. */
    private const val day = 24 * 60 * 60_000L

    /** Show an open meme on the first open after this gap. */
    const val openGapMs = 30 * 60_000L

    /** 1 in this many home opens is a surprise. */
    const val randomOneIn = 6

    /**
     * Picks a meme for opening the app, falling back to GOOD memes when none
     * are tagged OPEN. Returns null when spacing says no, which is the normal case.
     */
    fun forOpen(
        all: List<Meme>,
        last: Map<String, Long>,
        now: Long,
        rnd: Int,
    ): Meme? {
        val lastOpen = last["OPEN"] ?: 0L
        if (now - lastOpen < openGapMs) return null
        val anyShown = last["ANY_SHOWN"]
        if (now - (anyShown ?: 0L) < gap) return null
        val tagged = all.filter { it.on && Moment.OPEN in it.moments }
        val pick = tagged.ifEmpty { all.filter { it.on && Moment.GOOD in it.moments } }
        // floorMod keeps the index in range even for negative rnd, e.g. rnd -1 with 3 memes gives
        // index 2.
        return if (pick.isEmpty()) null else pick[Math.floorMod(rnd, pick.size)]
    }

    /** Most urgent moment that applies to this frame, ladder-wise. */
    fun moment(overMonth: Boolean, overToday: Boolean, paceOver: Boolean): Moment? = when {
        // Order sets priority: a monthly overrun outranks pace, which outranks today's cap.
        overMonth -> Moment.OVER_MONTH
        paceOver -> Moment.PACE
        overToday -> Moment.OVER_DAY
        else -> null
    }

    /**
     * At most one meme per frame: the given moment's meme if it is due,
     * otherwise occasionally a random surprise.
     */
    fun forHome(
        all: List<Meme>,
        m: Moment?,
        last: Map<String, Long>,
        now: Long,
        rnd: Int,
    ): Pair<Moment, Meme>? {
        val anyShown = last["ANY_SHOWN"] ?: 0L
        if (now - anyShown < gap) return null

        // State-change moment.
        if (m != null) {
            val lastM = last[m.name] ?: 0L
            if (now - lastM >= day) {
                val pool = all.filter { it.on && m in it.moments }
                // An empty pool falls through to the surprise roll instead of returning null.
                if (pool.isNotEmpty()) return m to pool[Math.floorMod(rnd, pool.size)]
            }
        }

        // Rare surprise: ANY memes, plus GOOD ones when no moment applies,
        // at most once every 3 hours.
        if (Math.floorMod(rnd, randomOneIn) == 0) {
            val lastAny = last["ANY"] ?: 0L
            if (now - lastAny >= 3 * 60 * 60_000L) {
                // GOOD memes join only when no state moment applies.
                val pool = all.filter { it.on && (Moment.ANY in it.moments || (Moment.GOOD in it.moments && m == null)) }
                // rnd is a multiple of randomOneIn here, so dividing first stops the index being
                // tied to that; rnd 12 with 4 memes gives index 2.
                if (pool.isNotEmpty()) return Moment.ANY to pool[Math.floorMod(rnd / randomOneIn, pool.size)]
            }
        }
        return null
    }
}
