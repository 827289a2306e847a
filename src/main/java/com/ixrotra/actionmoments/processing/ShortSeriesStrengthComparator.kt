/*
 * Orders numeric index values by the strength stored at each index, strongest first.
 */
package com.ixrotra.actionmoments.processing

private class ShortSeriesStrengthComparator<T>(private val strengths: List<Double>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(strengths[(b as Number).toInt()], strengths[(a as Number).toInt()])
}
