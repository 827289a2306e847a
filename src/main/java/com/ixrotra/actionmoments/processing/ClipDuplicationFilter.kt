/*
 * Flags near-duplicate clip candidates and adjusts the scores of the clips that survive. analyze
 * makes three passes over the list. First, pairs that overlap enough in time and share enough
 * reason wording have their lower-scored clip suppressed and penalized. Next, surviving pairs that
 * lie close in time have their lower-scored clip penalized. Last, each survivor gets a bonus that
 * shrinks as its closest resemblance to another survivor grows. The helpers measure time overlap
 * and reason overlap as intersection-over-union ratios.
 */
package com.ixrotra.actionmoments.processing

class ClipDuplicationFilter(
    val config: DuplicationConfig = DuplicationConfig()
) {
    data class ClipFeature(
        val id: String,
        val startMs: Long,
        val endMs: Long,
        val score: Int,
        val reason: String
    )

    data class DuplicationConfig(
        val adjacencyThresholdMs: Long = 2000L,
        val overlapRatioThreshold: Double = 0.6,
        val reasonSimilarityThreshold: Double = 0.8,
        val duplicatePenalty: Int = 15,
        val adjacencyPenalty: Int = 4,
        val maxNoveltyBoost: Int = 8
    )

    data class ProcessResult(
        val suppressedIds: Set<String>,
        val scoreAdjustments: Map<String, Int>,
        val noveltyBonuses: Map<String, Int>
    )

    /**
     * Penalties are returned as negative deltas keyed by id; the input clips and their scores are
     * not modified.
     */
    fun analyze(candidates: List<ClipFeature>): ProcessResult {
        val suppressedIds = mutableSetOf<String>()
        val scoreAdjustments = mutableMapOf<String, Int>()
        val noveltyBonuses = mutableMapOf<String, Int>()

        for (i in candidates.indices) {
            for (j in i + 1 until candidates.size) {
                val a = candidates[i]
                val b = candidates[j]
                if (isSuspectedDuplicate(a, b)) {
                    // Ties go against the later clip in the list. Suppressed clips still take part
                    // in later pairs, so one clip is penalized once for each duplicate pair it
                    // belongs to.
                    val loser = if (a.score >= b.score) b else a
                    suppressedIds.add(loser.id)
                    scoreAdjustments[loser.id] = (scoreAdjustments[loser.id] ?: 0) - config.duplicatePenalty
                }
            }
        }

        val activeCandidates = candidates.filterNot { suppressedIds.contains(it.id) }
        for (i in activeCandidates.indices) {
            for (j in i + 1 until activeCandidates.size) {
                val a = activeCandidates[i]
                val b = activeCandidates[j]
                if (isAdjacent(a, b)) {
                    // Adjacency penalties add to any duplicate penalties already recorded for the
                    // same id.
                    val loser = if (a.score >= b.score) b else a
                    scoreAdjustments[loser.id] = (scoreAdjustments[loser.id] ?: 0) - config.adjacencyPenalty
                }
            }
        }

        // The less a survivor resembles the others, the larger its novelty bonus.
        for (candidate in activeCandidates.filterNot { suppressedIds.contains(it.id) }) {
            // A lone survivor has no peers, so its similarity falls back to 0.0 and it gets the
            // full maxNoveltyBoost.
            val maxSimilarity = activeCandidates
                .filter { it.id != candidate.id && !suppressedIds.contains(it.id) }
                .maxOfOrNull { computeSimilarity(candidate, it) } ?: 0.0
            // toInt truncates. A maximum similarity of 0.7 with the default boost of 8 gives 0.3 *
            // 8 = 2.4, which becomes 2.
            val noveltyBonus = ((1.0 - maxSimilarity) * config.maxNoveltyBoost).toInt()
            noveltyBonuses[candidate.id] = noveltyBonus
        }

        return ProcessResult(suppressedIds, scoreAdjustments, noveltyBonuses)
    }

    private fun isSuspectedDuplicate(a: ClipFeature, b: ClipFeature): Boolean {
        val overlap = computeOverlapRatio(a, b)
        // Both tests must pass. Reason text is compared only after the time overlap reaches the
        // threshold.
        if (overlap < config.overlapRatioThreshold) return false
        val reasonSim = computeReasonSimilarity(a.reason, b.reason)
        return reasonSim >= config.reasonSimilarityThreshold
    }

    private fun isAdjacent(a: ClipFeature, b: ClipFeature): Boolean {
        val gap = when {
            a.endMs <= b.startMs -> b.startMs - a.endMs
            b.endMs <= a.startMs -> a.startMs - b.endMs
            else -> 0L
        }
        // Overlapping clips get a gap of 0, so they also count as adjacent.
        return gap in 0..config.adjacencyThresholdMs
    }

    /**
     * Shared time divided by the combined span. Clips at 0–10000 and 5000–15000 share 5000 of
     * 15000 ms, giving about 0.33. Touching or disjoint clips give 0.0.
     */
    private fun computeOverlapRatio(a: ClipFeature, b: ClipFeature): Double {
        val intersectionStart = maxOf(a.startMs, b.startMs)
        val intersectionEnd = minOf(a.endMs, b.endMs)
        if (intersectionEnd <= intersectionStart) return 0.0

        val intersection = (intersectionEnd - intersectionStart).toDouble()
        val unionStart = minOf(a.startMs, b.startMs)
        val unionEnd = maxOf(a.endMs, b.endMs)
        val union = (unionEnd - unionStart).toDouble()
        return if (union <= 0.0) 0.0 else intersection / union
    }

    private fun computeReasonSimilarity(reason1: String, reason2: String): Double {
        if (reason1 == reason2) return 1.0
        // Reasons are split on whitespace, hyphens and underscores, and matching is
        // case-sensitive. "fast-break" and "fast break dunk" share 2 of 3 distinct words, giving
        // about 0.67.
        val tokens1 = reason1.split(Regex("[\\s\\-_]+")).filter { it.isNotEmpty() }
        val tokens2 = reason2.split(Regex("[\\s\\-_]+")).filter { it.isNotEmpty() }
        // The strings are known to differ at this point, so an empty token list always yields 0.0.
        if (tokens1.isEmpty() || tokens2.isEmpty()) return if (reason1 == reason2) 1.0 else 0.0
        val intersection = tokens1.intersect(tokens2.toSet()).size
        val union = tokens1.union(tokens2).size
        return if (union == 0) 0.0 else intersection.toDouble() / union
    }

    // Weighted mix of time overlap and reason word overlap.
    private fun computeSimilarity(a: ClipFeature, b: ClipFeature): Double {
        val overlap = computeOverlapRatio(a, b)
        val similarity = computeReasonSimilarity(a.reason, b.reason)
        // An overlap of 0.5 with identical reasons gives 0.3 + 0.4 = 0.7.
        return 0.6 * overlap + 0.4 * similarity
    }
}
