/*
 * Breaks ties in a wrapped comparator by display name in reverse order, so entries with equal
 * primary keys still get a fixed order.
 */
package com.ixrotra.actionmoments.camera

import kotlin.comparisons.compareValues

private class ThenByDisplayNameDescendingComparator(
    private val previous: Comparator<DirectoryVideoEntry>,
) : Comparator<DirectoryVideoEntry> {
    override fun compare(a: DirectoryVideoEntry, b: DirectoryVideoEntry): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(b.displayName, a.displayName)
    }
}
