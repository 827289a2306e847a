/*
 * Pins down the numeric rules of the recall pipeline with small hand-made inputs and no video
 * decoding. The cases cover how a learned bias shifts detection thresholds and where it stops, how
 * nearby clips merge within gap, span and reason limits, how duplicate clips are suppressed or
 * penalised, how sampled frames become quality tags, and how preference templates re-score clips.
 * Each case builds its own engine or filter, so no state is shared between tests apart from the
 * application context.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.feedback.LocalParamBias
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.model.ClipQualityTagIds
import com.ixrotra.actionmoments.model.ClipReasonIds
import com.ixrotra.actionmoments.model.ClipSignalProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the recall engine rests on: learned bias, merging, duplicate and quality filters, templates. */
@RunWith(RobolectricTestRunner::class)
class RecallRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun biasLowersThresholdsByItsShareAndStaysInRange() {
        val config = ClipRecallEngine.RecallConfig()
        // A neutral bias returns the same config instance, not a copy.
        assertSame(config, config.applyBias(LocalParamBias()))

        // A positive person-action bias lowers both person-action thresholds, and the motion bias
        // sets the signal threshold to 0.10.
        val biased = config.applyBias(LocalParamBias(personActionBias = 0.1f, motionThresholdBias = 0.02f))
        assertEquals(0.12f, biased.personActionPrimaryThreshold, 1e-5f)
        assertEquals(0.08f, biased.personActionReasonThreshold, 1e-5f)
        assertEquals(0.10, biased.signalThreshold, 1e-9)
        // Fields whose bias is zero keep their default values.
        assertEquals(config.cameraMotionPrimaryThreshold, biased.cameraMotionPrimaryThreshold)

        // Biases pushed to ±1 stop at fixed limits: 0.05 and 0.04 for person action, 0.85 for
        // camera motion and 0.35 for the sparse-window supplement.
        val saturated = config.applyBias(LocalParamBias(personActionBias = 1f, cameraMotionBias = -1f, sparseThresholdBias = -1f))
        assertEquals(0.05f, saturated.personActionPrimaryThreshold)
        assertEquals(0.04f, saturated.personActionReasonThreshold)
        assertEquals(0.85f, saturated.cameraMotionPrimaryThreshold)
        assertEquals(0.35, saturated.sparseWindowSupplementMotionThreshold, 1e-9)
    }

    @Test
    fun overlappingAndNearClipsMergeWithinTheLimits() {
        // The input is not sorted by time, and the output comes back ordered by start.
        val merged = MergeOverlappingClipsUseCase().run(
            listOf(
                clip("c", 20_000, 26_000, 50),
                clip("a", 0, 5_000, 80),
                clip("b", 4_000, 9_000, 61), // overlaps a
                clip("d", 28_500, 52_000, 90), // 2.5 s after c, but the merge would span 32 s
                clip("e", 56_000, 60_000, 70) // 4 s after d: too far
            )
        )
        // a and b merge into 0–9,000 ms. c and d stay apart because merging them would span
        // 20,000–52,000 ms, and e starts too far after d.
        assertEquals(listOf(0L to 9_000L, 20_000L to 26_000L, 28_500L to 52_000L, 56_000L to 60_000L), merged.map { it.startMs to it.endMs })
        assertEquals("a", merged[0].id)
        // The merged clip keeps a's ID, and its score of 70 lies between the 80 and 61 it came
        // from.
        assertEquals(70, merged[0].score)

        val engine = ClipRecallEngine(context)
        // Dense merging joins clips only when they share a reason, the gap is at most 3,000 ms and
        // the merged clip stays within 12,000 ms.
        val dense = engine.mergeDenseForTest(
            listOf(
                ClipRecallEngine.TestCandidate(0, 4_000, 60, "m"),
                ClipRecallEngine.TestCandidate(6_000, 9_000, 75, "m"), // 2 s gap, same reason
                ClipRecallEngine.TestCandidate(9_500, 12_000, 70, "a"), // other reason
                ClipRecallEngine.TestCandidate(12_500, 30_000, 65, "a") // span over the limit
            ),
            maxGapMs = 3_000,
            maxMergedClipMs = 12_000
        )
        // The first two "m" clips join, across a 2 s gap, into a clip lasting 9,000 ms. The first
        // "a" clip has a different reason from them, and adding the second "a" clip would make a
        // 20,500 ms span.
        assertEquals(listOf(0L to 9_000L, 9_500L to 12_000L, 12_500L to 30_000L), dense.map { it.startMs to it.endMs })
        // The merged clip takes the higher score of the two it came from.
        assertEquals(75, dense[0].score)
    }

    @Test
    fun duplicatesAreSuppressedAndNeighboursPenalised() {
        // a and b cover nearly the same span with labels that differ only by a hyphen, c starts 1
        // s after a, and d is far away.
        val result = ClipDuplicationFilter().analyze(
            listOf(
                ClipDuplicationFilter.ClipFeature("a", 0, 5_000, 80, "fast-break"),
                ClipDuplicationFilter.ClipFeature("b", 500, 5_000, 70, "fast break"), // same moment
                ClipDuplicationFilter.ClipFeature("c", 6_000, 9_000, 60, "jump"), // 1 s after a
                ClipDuplicationFilter.ClipFeature("d", 40_000, 44_000, 50, "jump")
            )
        )
        // Only the lower-scored duplicate is suppressed, with a −15 adjustment. The close
        // neighbour c loses 4, and the distant clip d gets no adjustment.
        assertEquals(setOf("b"), result.suppressedIds)
        assertEquals(-15, result.scoreAdjustments["b"])
        assertEquals(-4, result.scoreAdjustments["c"])
        assertEquals(null, result.scoreAdjustments["d"])
        assertTrue(result.noveltyBonuses.getValue("a") > result.noveltyBonuses.getValue("c"))
        // A suppressed clip gets no novelty bonus.
        assertEquals(false, "b" in result.noveltyBonuses)
    }

    @Test
    fun qualityFilterTagsDarkAndStillWindowsOnly() {
        val filter = ClipQualityFilter()
        // The two stretches differ in their third value (20 against 230) and their fourth (0.0
        // against 0.5).
        val darkStill = (0..10).map { ClipQualityFilter.SamplePoint(it * 1_000L, 0.5, 20.0, 0.0) }
        val bright = (20..30).map { ClipQualityFilter.SamplePoint(it * 1_000L, 0.5, 230.0, 0.5) }
        val samples = darkStill + bright

        val dark = filter.assess(0, 10_000, samples)
        assertEquals(listOf(ClipQualityTagIds.DARK, ClipQualityTagIds.STATIC), dark.qualityTags)
        // The dark, still window gets both tags and a combined penalty of 13.
        assertEquals(13, dark.scorePenalty)
        assertEquals(listOf(ClipQualityTagIds.BRIGHT), filter.assess(20_000, 30_000, samples).qualityTags)
        // A window containing no samples gets the NONE result.
        assertEquals(ClipQualityFilter.ClipQualityResult.NONE, filter.assess(12_000, 18_000, samples))
    }

    @Test
    fun templatesReRankTowardTheirKindOfMoment() {
        // AI reranking is off, so only the template changes the scores.
        val useCase = ScanVideoUseCase(BaselineScanner(context))
        val motion = clip("motion", 0, 5_000, 60).copy(
            reason = ClipReasonIds.GENERIC_MOTION,
            signalProfile = ClipSignalProfile(motionScore = 0.8f)
        )
        val cut = clip("cut", 10_000, 15_000, 62).copy(
            reason = ClipReasonIds.LUMA_JUMP,
            signalProfile = ClipSignalProfile(visualCutScore = 0.8f)
        )
        fun ranking(template: PreferenceTemplateEngine.Template) =
            useCase.applyTemplate(listOf(motion, cut), template, aiRerankEnabled = false)
                .sortedByDescending { it.score }.map { it.id to it.score }

        // The neutral template leaves the scores unchanged.
        assertEquals(listOf("cut" to 62, "motion" to 60), ranking(PreferenceTemplateEngine.Template.NEUTRAL))
        // MOTION_BURST raises motion from 60 to 71 and cut from 62 to 65, so motion ranks first.
        assertEquals(listOf("motion" to 71, "cut" to 65), ranking(PreferenceTemplateEngine.Template.MOTION_BURST))
        // SCENE_DISCOVERY raises only cut, from 62 to 70.
        assertEquals(listOf("cut" to 70, "motion" to 60), ranking(PreferenceTemplateEngine.Template.SCENE_DISCOVERY))
    }

    private fun clip(id: String, startMs: Long, endMs: Long, score: Int) =
        CandidateClip(id = id, startMs = startMs, endMs = endMs, reason = ClipReasonIds.GENERIC_MOTION, score = score)
}
