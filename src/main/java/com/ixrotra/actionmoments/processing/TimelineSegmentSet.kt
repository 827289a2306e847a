/*
 * Holds near-miss and selected segments, each as a list of float pairs.
 */
package com.ixrotra.actionmoments.processing

data class TimelineSegmentSet(
    val nearMissSegments: List<Pair<Float, Float>>,
    val selectedSegments: List<Pair<Float, Float>>,
)
