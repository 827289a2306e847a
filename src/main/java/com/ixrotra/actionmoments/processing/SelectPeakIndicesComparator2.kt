package com.ixrotra.actionmoments.processing

/**
 * Same ordering as the first comparator: descending strength by index.
 */
private class SelectPeakIndicesComparator2<T>(private val strengths: List<Double>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(strengths[(b as Number).toInt()], strengths[(a as Number).toInt()])
}
