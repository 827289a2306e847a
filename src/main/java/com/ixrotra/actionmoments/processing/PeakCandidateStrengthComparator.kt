package com.ixrotra.actionmoments.processing

/**
 * Same ordering as ShortSeriesStrengthComparator: descending strength by index.
 */
private class PeakCandidateStrengthComparator<T>(private val strengths: List<Double>) : Comparator<T> {
    /**
     * b's strength is compared before a's, so higher strengths sort first. Any element that is not
     * a Number throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues(strengths[(b as Number).toInt()], strengths[(a as Number).toInt()])
}
