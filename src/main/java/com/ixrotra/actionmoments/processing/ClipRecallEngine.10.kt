package com.ixrotra.actionmoments.processing

object ClipRecallEngine {

    data class RecallStrategy(
        val segmentPercent: Long,
        val sampleStepMs: Long,
        val maxCandidates: Int,
        val anchorFractions: List<Double>
    )

    /**
     * Nothing here checks that startMs precedes endMs or that scores fall in any range.
     */
    data class TestCandidate(
        val startMs: Long,
        val endMs: Long,
        val score: Int,
        val reason: String
    )

    /**
     * The constructor accepts any start and end, including an empty or reversed window.
     */
    data class TestSamplingWindow(
        val startMs: Long,
        val endMs: Long,
        val dense: Boolean
    )
}
