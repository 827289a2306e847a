/*
 * Holds one candidate clip, with several defaults derived from the earlier parameters.
 */
package com.ixrotra.actionmoments.model

/**
 * confidence defaults to score clamped to 0..100 and then divided by 100, so 42 gives 0.42 and 135
 * gives 1.0. signalProfile is built from reason and this confidence, and reasons defaults to a
 * one-item list holding reason.
 */
data class CandidateClip(
    val id: String,
    val startMs: Long,
    val endMs: Long,
    val reason: String,
    val score: Int,
    val selected: Boolean = true,
    val reasons: List<String> = listOf(reason),
    val qualityTags: List<String> = emptyList(),
    val confidence: Float = (score.coerceIn(0, 100) / 100f),
    val userPromoted: Boolean = false,
    val noveltyBonus: Int = 0,
    val isDuplicate: Boolean = false,
    val templateBonus: Int = 0,
    val aiBonus: Int = 0,
    val section: ClipSection = ClipSection.PRIMARY,
    val signalProfile: ClipSignalProfile = ClipSignalProfile.fromReason(
        reason = reason,
        strength = confidence
    )
)
