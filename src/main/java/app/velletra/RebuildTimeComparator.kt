/*
 * Sorts transactions newest first by comparing b's time before a's.
 */
package app.velletra

import java.util.Comparator

class RebuildTimeComparator : Comparator<Txn> {
    override fun compare(a: Txn, b: Txn) = compareValues(b.time, a.time)
}
