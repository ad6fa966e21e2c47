/*
 * Sorts name/amount pairs by amount, largest first, by comparing b's amount before a's.
 */
package app.velletra

import java.util.Comparator

class SpentOnCardsComparator : Comparator<Pair<String, Double>> {
    override fun compare(a: Pair<String, Double>, b: Pair<String, Double>): Int {
        return compareValues(b.second, a.second)
    }
}
