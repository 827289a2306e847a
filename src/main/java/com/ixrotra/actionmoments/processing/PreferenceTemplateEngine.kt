/*
 * Turns a chosen preset template into integer score deltas, one per clip, for a ranking step.
 * apply sends each candidate to the scoring method for that template. Each method reads the clip's
 * ClipSignalProfile scores, signal strength, quality tags and novelty bonus, and adds or subtracts
 * point values taken from the shared TemplateConfig. Only non-zero deltas reach the result map.
 * Apart from the immutable config, nothing is kept between calls.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.ClipQualityTagIds
import com.ixrotra.actionmoments.model.ClipSignalProfile

/** Template-based preference prior.
 *
 *  This is an explainable heuristic layer that applies preset "templates"
 *  to influence clip ranking through per-clip score adjustments.
 */
class PreferenceTemplateEngine(val config: TemplateConfig = TemplateConfig()) {

    /** Available preference templates. */
    enum class Template {
        NEUTRAL,            // no preference
        MOTION_BURST,       // favor high-motion, action-heavy clips
        SCENE_DISCOVERY,    // favor scene cuts and audio jumps
        PERSON_FOCUS,       // favor person-action clips
        HIGHLIGHT,          // favor high-strength, unique moments
    }

    /**
     * Point values used by the template methods; the penalty fields are subtracted, so they are
     * meant as positive sizes.
     */
    data class TemplateConfig(
        val motionBoost: Int = 8,
        val sceneBoost: Int = 8,
        val personBoost: Int = 7,
        val highStrengthBonus: Int = 3,
        val staticPenalty: Int = 6,
        val qualityPenalty: Int = 12,
        val multiSignalBonus: Int = 2,
    )

    /**
     * If no signalProfile is passed, it is built with ClipSignalProfile.fromReason from reason and
     * the Float form of signalStrength, and reasons defaults to that single reason.
     */
    data class TemplatedClip(
        val id: String,
        val score: Int,
        val reason: String,
        val reasons: List<String> = listOf(reason),
        val signalStrength: Double,
        val signalProfile: ClipSignalProfile = ClipSignalProfile.fromReason(reason, signalStrength.toFloat()),
        // quality tags, matched against the ClipQualityTagIds keys
        val qualityTags: List<String>,
        // novelty bonus, added (capped) by the templates
        val noveltyBonus: Int,
    )

    data class TemplateResult(
        val scoreAdjustments: Map<String, Int>, // clipId -> score delta
    )

    /**
     * Apply a preference template to a list of candidates and return score adjustments.
     */
    fun apply(template: Template, candidates: List<TemplatedClip>): TemplateResult {
        if (template == Template.NEUTRAL) return TemplateResult(emptyMap())

        val adjustments = mutableMapOf<String, Int>()
        for (c in candidates) {
            val delta = when (template) {
                Template.MOTION_BURST -> applyMotionBurst(c)
                Template.SCENE_DISCOVERY -> applySceneDiscovery(c)
                Template.PERSON_FOCUS -> applyPersonFocus(c)
                Template.HIGHLIGHT -> applyHighlight(c)
                // This branch is never reached after the early return and exists only so the when
                // stays exhaustive.
                Template.NEUTRAL -> 0
            }
            // A missing key means no change. If two candidates share an id, the later one's delta
            // overwrites the earlier entry.
            if (delta != 0) adjustments[c.id] = delta
        }
        return TemplateResult(adjustments)
    }

    private fun applyMotionBurst(c: TemplatedClip): Int {
        // Favor high-motion, dynamic clips.
        var delta = 0
        // Example: motion 0.3, centroid jump 0.6, strength 0.8 and two strong signals give 8+3+2 =
        // 13. Motion 0.3 alone, strength 0.5 and one strong signal give 8.
        val motionSignal = maxOf(c.signalProfile.motionScore, c.signalProfile.centroidJumpScore)
        val isHighMotion = motionSignal >= 0.55f
        val isMediumMotion = motionSignal >= 0.25f
        val isStrong = c.signalStrength > 0.75
        val hasMultiSignal = c.signalProfile.strongSignalCount() >= 2

        if (isHighMotion && isStrong) delta += config.motionBoost + config.highStrengthBonus + if (hasMultiSignal) config.multiSignalBonus else 0
        else if (isMediumMotion) delta += config.motionBoost + if (hasMultiSignal) config.multiSignalBonus else 0
        else if (isStrong) delta += config.highStrengthBonus

        return delta
    }

    private fun applySceneDiscovery(c: TemplatedClip): Int {
        // Favor scene cuts and scene discovery signals.
        var delta = 0
        val sceneSignal = maxOf(c.signalProfile.visualCutScore, c.signalProfile.audioJumpScore)
        val isSceneEvent = sceneSignal >= 0.25f
        val isDualSceneEvent = c.signalProfile.visualCutScore >= 0.25f && c.signalProfile.audioJumpScore >= 0.25f
        // This is a substring match, so any tag containing the static key counts.
        val isStatic = c.qualityTags.any { it.contains(ClipQualityTagIds.STATIC_KEY) }

        if (isSceneEvent) delta += config.sceneBoost
        if (isDualSceneEvent) delta += config.multiSignalBonus

        // Integer halving with a cap: a novelty bonus of 1 adds 0, 7 adds 3, and 10 or more adds
        // 4.
        if (c.noveltyBonus > 0) delta += minOf(c.noveltyBonus / 2, 4)

        // A delta can go negative here. A static clip with no scene event ends at -6.
        if (isStatic) delta -= config.staticPenalty
        return delta
    }

    private fun applyPersonFocus(c: TemplatedClip): Int {
        // Favor person-action and motion clips.
        var delta = 0
        val personSignal = maxOf(c.signalProfile.personActionScore, c.signalProfile.centroidJumpScore, c.signalProfile.motionScore)
        val isPersonSignal = personSignal >= 0.25f
        // The 0.20 person threshold sits below the 0.25 boost threshold. A clip with person action
        // 0.22 and other scores at 0.1 gets only the multi-signal bonus, for a delta of 2.
        val isDualMotionSignal = c.signalProfile.personActionScore >= 0.20f ||
            (c.signalProfile.centroidJumpScore >= 0.25f && c.signalProfile.motionScore >= 0.25f)
        val isStatic = c.qualityTags.any { it.contains(ClipQualityTagIds.STATIC_KEY) }

        if (isPersonSignal) delta += config.personBoost
        if (isDualMotionSignal) delta += config.multiSignalBonus

        if (c.noveltyBonus > 0) delta += minOf(c.noveltyBonus / 2, 3)

        if (isStatic) delta -= config.staticPenalty
        return delta
    }

    private fun applyHighlight(c: TemplatedClip): Int {
        // Favor unique, high-strength moments.
        var delta = 0

        // penalize quality defect tags
        val isQualityBad = c.qualityTags.any {
            it.contains(ClipQualityTagIds.BLUR_KEY) || it.contains(ClipQualityTagIds.EXPOSURE_KEY) || it.contains(ClipQualityTagIds.STATIC_KEY)
        }
        val hasMultipleSignals = c.signalProfile.strongSignalCount() >= 2
        // The branches are checked in priority order, so a quality defect gives -12 whatever the
        // novelty or strength. Novelty 6 with strength 0.7 and two strong signals gives 8+2 = 10.
        // Novelty 3 gives 3, plus 1 with multiple signals. Strength must be strictly above 0.6 or
        // 0.75.
        if (isQualityBad) {
            delta -= config.qualityPenalty
        } else if (c.noveltyBonus > 4 && c.signalStrength > 0.6) {
            delta += config.motionBoost + if (hasMultipleSignals) config.multiSignalBonus else 0
        } else if (c.noveltyBonus > 0) {
            delta += minOf(c.noveltyBonus, 5) + if (hasMultipleSignals) 1 else 0
        } else if (c.signalStrength > 0.75) {
            delta += config.highStrengthBonus + if (hasMultipleSignals) 1 else 0
        }

        return delta
    }
}
