/*
 * Orders directory entries by newest capture time first; a null capture time counts as
 * Long.MIN_VALUE, so it sorts last.
 */
package com.ixrotra.actionmoments.camera

import kotlin.comparisons.compareValues

private class CapturedAtDescendingComparator : Comparator<DirectoryVideoEntry> {
    override fun compare(a: DirectoryVideoEntry, b: DirectoryVideoEntry): Int {
        return compareValues(b.capturedAtEpochMs ?: Long.MIN_VALUE, a.capturedAtEpochMs ?: Long.MIN_VALUE)
    }
}
