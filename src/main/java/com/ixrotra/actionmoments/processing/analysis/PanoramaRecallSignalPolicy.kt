/*
 * Damps motion evidence in 360-degree equirectangular footage when it looks like seam wrap-around
 * or whole-frame camera movement, and rebalances clip profile scores toward person and audio
 * evidence. Per-frame motion results and signal points pass through the same seam and camera-like
 * tests. If either test fires, the value is scaled down, and a camera-like centroid jump may be
 * relabelled as a motion shift. Profiles are rescaled on their own, and primary reasons may be
 * swapped afterwards. Three atomic counters, shared across calls and never reset by this class,
 * record adjustments and drive the diagnostic tags.
 */
package com.ixrotra.actionmoments.processing.analysis

import com.ixrotra.actionmoments.model.ClipReasonIds
import com.ixrotra.actionmoments.model.ClipSignalProfile
import com.ixrotra.actionmoments.processing.MotionStrengthResult
import com.ixrotra.actionmoments.processing.RawCandidate
import com.ixrotra.actionmoments.processing.SignalPoint
import com.ixrotra.actionmoments.processing.SignalReason
import java.util.concurrent.atomic.AtomicInteger

class PanoramaRecallSignalPolicy : RecallSignalPolicy {
    override val route: AnalysisRoute = AnalysisRoute.RECALL_V2_PANORAMA
    override val mediaMode: AnalysisMediaMode = AnalysisMediaMode.PANORAMA_EQUIRECTANGULAR

    /**
     * Counts every adjusted result or signal and every profile that changed; the counters are
     * atomic so that concurrent calls don't lose increments.
     */
    private val adjustedSignalCount = AtomicInteger(0)
    private val seamAdjustmentCount = AtomicInteger(0)
    private val cameraLikeAdjustmentCount = AtomicInteger(0)

    override fun adjustMotionStrength(result: MotionStrengthResult): MotionStrengthResult {
        // The seam test applies only to centroid jumps, because a centroid crossing the wrap edge
        // reads as a jump from one side of the frame to the other.
        val nearSeam = result.reason == SignalReason.CENTROID_JUMP && isNearSeam(result.region.centroidX)
        val cameraLike = isCameraLike(
            personAffinity = result.region.personAffinity,
            cameraAffinity = result.cameraLikelihood,
            motionCoverage = result.region.coverage,
        )
        if (!nearSeam && !cameraLike) return result

        adjustedSignalCount.incrementAndGet()
        recordAdjustmentKinds(nearSeam = nearSeam, cameraLike = cameraLike)
        // When both tests fire, the cut is strongest; a strength of 0.8 becomes 0.8 × 0.52 =
        // 0.416, near the seam alone 0.544, camera-like alone 0.592.
        val strengthScale = when {
            nearSeam && cameraLike -> 0.52
            nearSeam -> 0.68
            else -> 0.74
        }
        return result.copy(
            strength = (result.strength * strengthScale).coerceIn(0.0, 1.0),
            reason = when {
                // Only a camera-like centroid jump is relabelled as a motion shift; a jump flagged
                // only as near the seam keeps its reason.
                cameraLike && result.reason == SignalReason.CENTROID_JUMP -> SignalReason.MOTION_SHIFT
                else -> result.reason
            },
            cameraLikelihood = when {
                cameraLike -> (result.cameraLikelihood * 0.72).coerceIn(0.0, 1.0)
                else -> result.cameraLikelihood
            },
        )
    }

    override fun adjustSignal(signal: SignalPoint): SignalPoint {
        val nearSeam = signal.reason == SignalReason.CENTROID_JUMP && isNearSeam(signal.centroidX)
        val cameraLike = isCameraLike(
            personAffinity = signal.personAffinity,
            cameraAffinity = signal.cameraAffinity,
            motionCoverage = signal.motionCoverage,
        )
        if (!nearSeam && !cameraLike) return signal

        adjustedSignalCount.incrementAndGet()
        recordAdjustmentKinds(nearSeam = nearSeam, cameraLike = cameraLike)
        // These factors differ slightly from adjustMotionStrength's; for example, a
        // camera-like-only signal of strength 0.6 becomes 0.6 × 0.78 = 0.468.
        val scaledStrength = when {
            nearSeam && cameraLike -> signal.strength * 0.50
            nearSeam -> signal.strength * 0.66
            else -> signal.strength * 0.78
        }
        return signal.copy(
            strength = scaledStrength.coerceIn(0.0, 1.0),
            reason = when {
                cameraLike && signal.reason == SignalReason.CENTROID_JUMP -> SignalReason.MOTION_SHIFT
                else -> signal.reason
            },
            cameraAffinity = when {
                // Camera affinity drops only in the camera-like case, so a signal adjusted only
                // for the seam keeps its original affinity.
                cameraLike -> (signal.cameraAffinity * 0.74).coerceIn(0.0, 1.0)
                else -> signal.cameraAffinity
            },
        )
    }

    /**
     * Each factor is chosen from the incoming profile, not from the partly adjusted one, and every
     * result is clamped to 0..1; for example, a cameraMotionScore of 0.5 with a personSupportScore
     * of 0.10 becomes 0.5 × 0.68 = 0.34.
     */
    override fun adjustProfile(profile: ClipSignalProfile): ClipSignalProfile {
        val adjusted = profile.copy(
            motionScore = profile.motionScore.scaled(0.88f),
            centroidJumpScore = profile.centroidJumpScore.scaled(
                if (profile.cameraMotionScore >= 0.34f) 0.78f else 0.88f,
            ),
            audioJumpScore = profile.audioJumpScore.scaled(1.08f),
            personActionScore = profile.personActionScore.scaled(
                if (profile.personSupportScore >= 0.08f) 1.12f else 1.04f,
            ),
            personSupportScore = profile.personSupportScore.scaled(1.08f),
            cameraMotionScore = profile.cameraMotionScore.scaled(
                if (profile.personSupportScore <= 0.12f) 0.68f else 0.82f,
            ),
        )
        // The counter goes up only when the copy differs from the input, so a profile whose scores
        // come out unchanged is not counted.
        if (adjusted != profile) adjustedSignalCount.incrementAndGet()
        return adjusted
    }

    /**
     * The branches are checked in order, and each needs a matching fallback reason; a
     * camera-motion fallback with enough person evidence becomes person action even when the audio
     * conditions also hold.
     */
    override fun overridePrimaryReason(
        candidate: RawCandidate,
        profile: ClipSignalProfile,
        fallbackReason: String,
    ): String = when {
        fallbackReason == ClipReasonIds.CAMERA_MOTION &&
            profile.personActionScore >= 0.18f &&
            profile.personSupportScore >= 0.12f -> ClipReasonIds.PERSON_ACTION

        fallbackReason == ClipReasonIds.CAMERA_MOTION &&
            profile.audioJumpScore >= 0.30f &&
            profile.cameraMotionScore <= 0.42f -> candidate.preferredAudioReason()

        fallbackReason == ClipReasonIds.CENTROID_JUMP &&
            profile.cameraMotionScore >= 0.38f &&
            profile.personSupportScore <= 0.10f -> ClipReasonIds.GENERIC_MOTION

        else -> fallbackReason
    }

    override fun diagnosticsAdjustedSignalCount(): Int = adjustedSignalCount.get()

    override fun diagnosticsSeamAdjustmentCount(): Int = seamAdjustmentCount.get()

    override fun diagnosticsCameraLikeAdjustmentCount(): Int = cameraLikeAdjustmentCount.get()

    /**
     * The base tag is always present; each suppression tag appears once at least one adjustment of
     * that kind has been counted.
     */
    override fun diagnosticsTags(): List<String> = buildList {
        add("panorama_signal_policy")
        if (seamAdjustmentCount.get() > 0) add("panorama_seam_suppression")
        if (cameraLikeAdjustmentCount.get() > 0) add("panorama_camera_like_suppression")
    }

    private fun Float.scaled(factor: Float): Float = (this * factor).coerceIn(0f, 1f)

    private fun recordAdjustmentKinds(
        nearSeam: Boolean,
        cameraLike: Boolean,
    ) {
        if (nearSeam) seamAdjustmentCount.incrementAndGet()
        if (cameraLike) cameraLikeAdjustmentCount.incrementAndGet()
    }

    // Horizontal position close to either edge, where the equirectangular frame wraps around.
    private fun isNearSeam(centroidX: Double): Boolean {
        // With centroid X as a fraction of frame width, the outer 0.08 on each side counts as near
        // the seam: 0.05 and 0.95 qualify, 0.5 does not.
        return centroidX <= 0.08 || centroidX >= 0.92
    }

    private fun isCameraLike(
        personAffinity: Double,
        cameraAffinity: Double,
        motionCoverage: Double,
    ): Boolean {
        // All three conditions must hold; camera 0.7, person 0.1 and coverage 0.2 pass, while a
        // person affinity of 0.25 alone makes the test fail.
        return cameraAffinity >= 0.62 &&
            personAffinity <= 0.20 &&
            motionCoverage >= 0.16
    }

    /**
     * An existing sustain, breakout or jump audio reason is kept rather than collapsed into audio
     * jump; any other reason becomes audio jump.
     */
    private fun RawCandidate.preferredAudioReason(): String {
        return when (reason) {
            ClipReasonIds.AUDIO_SUSTAIN,
            ClipReasonIds.AUDIO_BREAKOUT,
            ClipReasonIds.AUDIO_JUMP,
                -> reason

            else -> ClipReasonIds.AUDIO_JUMP
        }
    }
}
