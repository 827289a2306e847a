/*
 * Holds per-detector scores for a clip and summarizes them as either the strongest of four primary
 * detector scores or how many of those four reach a threshold. fromReason builds a profile from a
 * single reason ID. It puts a clamped strength into each field that reason implies and leaves the
 * rest at zero. Novelty and penalty are passed through unchanged. Instances are immutable data, so
 * summaries depend only on constructor values.
 */
package com.ixrotra.actionmoments.model

/**
 * Per-signal score breakdown for a clip.
 *
 * Shows which detector families produced the event, along with its novelty
 * and quality penalty scores.
 */
data class ClipSignalProfile(
    val visualCutScore: Float = 0f,
    val motionScore: Float = 0f,
    val centroidJumpScore: Float = 0f,
    val audioJumpScore: Float = 0f,
    val personActionScore: Float = 0f,
    val personSupportScore: Float = 0f,
    val cameraMotionScore: Float = 0f,
    val noveltyScore: Float = 0f,
    val qualityPenaltyScore: Float = 0f
) {
    /**
     * Person, camera, novelty and penalty scores are ignored here. Person and camera reasons still
     * register because fromReason also fills motionScore for them.
     */
    fun primarySignalStrength(): Float = maxOf(visualCutScore, motionScore, centroidJumpScore, audioJumpScore)

    /**
     * The comparison is inclusive and the result ranges from 0 to 4. Example: motionScore 0.3 and
     * audioJumpScore 0.25, with the others at 0, gives 2 at the default threshold.
     */
    fun strongSignalCount(threshold: Float = 0.25f): Int {
        return listOf(visualCutScore, motionScore, centroidJumpScore, audioJumpScore)
            .count { it >= threshold }
    }

    companion object {
        fun fromReason(
            reason: String,
            strength: Float = 0f,
            noveltyScore: Float = 0f,
            qualityPenaltyScore: Float = 0f
        ): ClipSignalProfile {
            // Only strength is clamped. For example, 1.4 becomes 1.0 and -0.2 becomes 0.
            // noveltyScore and qualityPenaltyScore are stored as given.
            val safeStrength = strength.coerceIn(0f, 1f)
            return when (reason) {
                ClipReasonIds.LUMA_JUMP -> ClipSignalProfile(visualCutScore = safeStrength, noveltyScore = noveltyScore, qualityPenaltyScore = qualityPenaltyScore)
                ClipReasonIds.MOTION_CHANGE -> ClipSignalProfile(motionScore = safeStrength, noveltyScore = noveltyScore, qualityPenaltyScore = qualityPenaltyScore)
                ClipReasonIds.GENERIC_MOTION -> ClipSignalProfile(motionScore = safeStrength, noveltyScore = noveltyScore, qualityPenaltyScore = qualityPenaltyScore)
                // Camera motion also fills motionScore, so primarySignalStrength and
                // strongSignalCount see it.
                ClipReasonIds.CAMERA_MOTION -> ClipSignalProfile(motionScore = safeStrength, cameraMotionScore = safeStrength, noveltyScore = noveltyScore, qualityPenaltyScore = qualityPenaltyScore)
                ClipReasonIds.PERSON_ACTION -> ClipSignalProfile(motionScore = safeStrength, personActionScore = safeStrength, personSupportScore = safeStrength, noveltyScore = noveltyScore, qualityPenaltyScore = qualityPenaltyScore)
                ClipReasonIds.CENTROID_JUMP -> ClipSignalProfile(centroidJumpScore = safeStrength, noveltyScore = noveltyScore, qualityPenaltyScore = qualityPenaltyScore)
                // All three audio reasons produce identical profiles, so the profile alone cannot
                // tell them apart.
                ClipReasonIds.AUDIO_JUMP -> ClipSignalProfile(audioJumpScore = safeStrength, noveltyScore = noveltyScore, qualityPenaltyScore = qualityPenaltyScore)
                ClipReasonIds.AUDIO_SUSTAIN -> ClipSignalProfile(audioJumpScore = safeStrength, noveltyScore = noveltyScore, qualityPenaltyScore = qualityPenaltyScore)
                ClipReasonIds.AUDIO_BREAKOUT -> ClipSignalProfile(audioJumpScore = safeStrength, noveltyScore = noveltyScore, qualityPenaltyScore = qualityPenaltyScore)
                else -> ClipSignalProfile(noveltyScore = noveltyScore, qualityPenaltyScore = qualityPenaltyScore)
            }
        }
    }
}
