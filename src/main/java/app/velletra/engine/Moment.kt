package app.velletra.engine

/**
 * The "situations" a meme is attached to. Most are tied to a state
 * (being over/near a limit, or doing well).
 */
enum class Moment(val label: String) {
    /**
     * Constant names are keys in the last-shown map, so renaming one loses its recorded time.
     */
    OPEN("When I open the app"),            // at most once every ~30 min
    OVER_DAY("Over today's cap"),
    PACE("Heading over the limit"),
    OVER_MONTH("Over the monthly limit"),
    GOOD("Doing well"),
    ANY("Any time, at random"),
}
