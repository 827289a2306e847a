/*
 * Drives MainActivity end to end under Robolectric on a tall w420dp-h1400dp screen, with jcodec
 * shadows standing in for media metadata and extraction. launchAnalyze writes a test video, starts
 * the activity with the ANALYZE action and takes the MainSessionViewModel the screen itself uses.
 * Tests then tap nodes found by their resource strings and read the view model's state. Because
 * scans run on worker threads, the waits repeatedly move the Compose clock, drain the main looper
 * and sleep in real time until the stage is COMPLETED and scanning has stopped.
 */
package com.ixrotra.actionmoments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.model.ClipReasonLabels
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.processing.ScanVideoUseCaseTest
import com.ixrotra.actionmoments.stubs.ShadowJcodecMediaExtractor
import com.ixrotra.actionmoments.stubs.ShadowJcodecMediaMetadataRetriever
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Through MainActivity: an ANALYZE intent hands in a jcodec-made video
 * with bursts of motion, and the analysis panel and clip list are used as a person would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowJcodecMediaMetadataRetriever::class, ShadowJcodecMediaExtractor::class], qualifiers = "w420dp-h1400dp")
class AnalysisJobsTest {
    /**
     * An empty rule launches no activity itself; ActivityScenario starts MainActivity and the rule
     * finds its Compose content.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Burst ranges in milliseconds: 3–5 s, 13–15 s and 23–25 s. All of them fall inside the
     * default 28 s video.
     */
    private val bursts = listOf(3_000L..5_000L, 13_000L..15_000L, 23_000L..25_000L)
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var session: MainSessionViewModel

    /**
     * Formats a string resource with its arguments, so lookups match the text the screen shows.
     */
    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    private fun launchAnalyze(seconds: Int = 28) {
        val video = ScanVideoUseCaseTest.writeVideo(File(context.cacheDir, "analyze.mp4"), seconds, bursts)
        // Each launch overwrites analyze.mp4 in the cache and hands it in as a file Uri.
        scenario = ActivityScenario.launch(Intent(BuildConfig.ANALYZE_ACTION, Uri.fromFile(video), context, MainActivity::class.java))
        // The view model is taken from the activity's own provider, so it is the same instance the
        // screen updates.
        scenario.onActivity { session = ViewModelProvider(it)[MainSessionViewModel::class.java] }
    }

    /** The scan runs on worker threads; the screen's clock is moved on until it has finished. */
    private fun awaitCompleted() {
        // The deadline is 40 s, expressed in nanoseconds.
        val deadline = System.nanoTime() + 40_000_000_000L
        // Both conditions are needed: the stage can already read COMPLETED while scanning is still
        // true.
        while (session.analysisStage.value != AnalysisStage.COMPLETED || session.scanning.value) {
            check(System.nanoTime() < deadline) { "analysis did not finish: ${session.analysisStage.value}" }
            // Each pass moves the screen clock 100 ms and runs posted main-thread work. The short
            // real sleep then gives the worker threads time to progress.
            rule.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        rule.waitForIdle()
    }

    /** Taps closer than 350 ms to the last one are dropped as double taps. */
    private fun pauseBetweenTaps() = Thread.sleep(400)

    @After
    fun close() {
        // Guards the case where a test fails before any scenario was launched.
        if (::scenario.isInitialized) scenario.close()
    }

    @Test
    fun anAnalyzeIntentScansTheVideoAndListsClipsOverItsBursts() {
        launchAnalyze()
        awaitCompleted()
        rule.onNodeWithText(text(R.string.analysis_stage_completed)).assertExists()
        val clips = session.clips.toList()
        for (burst in bursts) {
            // A clip counts as covering a burst when the two overlap. For example, a clip from
            // 4000 to 9000 covers 3000..5000, since 4000 < 5000 and 9000 > 3000.
            assertTrue("no clip over $burst: $clips", clips.any { it.startMs < burst.last && it.endMs > burst.first })
        }
        // Scrolls the lazy list to its candidate_list key so that its rows are composed before
        // they are looked up by text.
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("candidate_list")
        clips.forEach { rule.onNodeWithText("${formatMs(it.startMs)} - ${formatMs(it.endMs)}").assertExists() }
        // A finished scan must also leave segments selected on the timeline.
        assertTrue(session.timelineSelectedSegments.isNotEmpty())
    }

    @Test
    fun anAnalyzeIntentForAMissingVideoSaysSoAndStartsNothing() {
        // This file is never written, so the launch points at a video that does not exist.
        val missing = Uri.fromFile(File(context.cacheDir, "missing.mp4"))
        scenario = ActivityScenario.launch(Intent(BuildConfig.ANALYZE_ACTION, missing, context, MainActivity::class.java))
        scenario.onActivity { session = ViewModelProvider(it)[MainSessionViewModel::class.java] }
        rule.waitForIdle()
        // The toast text is formatted with the missing Uri.
        assertEquals(text(R.string.toast_launch_video_not_found, missing), ShadowToast.getTextOfLatestToast())
        // No source video is set, which shows that no analysis was started.
        assertNull(session.analysisSourceVideo.value)
    }

    @Test
    fun fastPlusCanBeStoppedMidScanAndOnceDoneKeepsItsDepth() {
        // A longer video keeps the Fast+ scan running past the pause between the two taps.
        launchAnalyze(seconds = 90)
        // Waits for the scan that the launch starts, so its clips can be compared with what Fast+
        // shows later.
        awaitCompleted()
        val fastClips = session.clips.toList()
        // The screen's clock is held, so the Fast+ scan is still running at the stop tap.
        rule.mainClock.autoAdvance = false
        pauseBetweenTaps()
        // Tapping the Fast+ depth starts a new scan.
        rule.onNodeWithText(text(R.string.analysis_depth_fast_plus)).performClick()
        rule.mainClock.advanceTimeByFrame()
        assertTrue(session.scanning.value)
        // While Fast+ is running, the list still shows the earlier clips unchanged.
        assertEquals(fastClips, session.clips.toList())
        // The job is captured before the stop tap, because afterwards the session clears
        // analysisJob.
        val stoppedJob = session.analysisJob.value!!
        pauseBetweenTaps()
        // After a single frame the stage must already read ABORTED, before the job has wound down.
        rule.onNodeWithText(text(R.string.analysis_action_stop)).performClick()
        rule.mainClock.advanceTimeByFrame()
        assertEquals(AnalysisStage.ABORTED, session.analysisStage.value)
        rule.mainClock.autoAdvance = true
        // Waits up to 60 s for the cancelled job to finish; the assertions that follow fail if it
        // is still running.
        val deadline = System.nanoTime() + 60_000_000_000L
        while (!stoppedJob.isCompleted && System.nanoTime() < deadline) {
            rule.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Whatever the stopped scan still found is dropped.
        assertEquals(AnalysisStage.ABORTED, session.analysisStage.value)
        assertFalse(session.scanning.value)
        assertNull(session.analysisJob.value)
        assertTrue(stoppedJob.isCancelled)

        pauseBetweenTaps()
        // Analyzing again reruns the scan at the Fast+ depth that is still selected.
        rule.onNodeWithText(text(R.string.analysis_action_analyze)).performClick()
        awaitCompleted()
        assertEquals(AnalysisDepth.FAST_PLUS, session.latestCompletedAnalysisDepth.value)
        // Once Fast+ has finished for this video, asking for Fast keeps Fast+ and scans nothing.
        val request = session.scanRequestId.value
        pauseBetweenTaps()
        // The unchanged request id below shows that this tap started no scan.
        rule.onNodeWithText(text(R.string.analysis_depth_fast)).performClick()
        assertEquals(request, session.scanRequestId.value)
        val prefs = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
        // The saved depth preference also stays at Fast+.
        assertEquals(AnalysisDepth.FAST_PLUS.name, prefs.getString("analysis_depth", null))
    }

    @Test
    fun fastPlusAfterAFinishedFastScanEndsCompletedAtFastPlus() {
        launchAnalyze()
        awaitCompleted()
        // Records the Fast scan's sample count, to compare with Fast+'s figures later.
        val fastSamples = session.scanDiagnostics.value!!.sampledFrameCount
        // The screen's clock is held while Fast+ scans, so the scan ends inside the Fast hand-over.
        rule.mainClock.autoAdvance = false
        pauseBetweenTaps()
        rule.onNodeWithText(text(R.string.analysis_depth_fast_plus)).performClick()
        val deadline = System.nanoTime() + 40_000_000_000L
        // Unlike awaitCompleted, this loop only drains the looper and never moves the Compose
        // clock, so the scan completes while the clock is held.
        while (session.analysisStage.value != AnalysisStage.COMPLETED || session.scanning.value) {
            check(System.nanoTime() < deadline) { "Fast+ did not finish: ${session.analysisStage.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val fastPlusClips = session.clips.toList()
        // The hand-over ends after it: no update held back for it may undo the finished result.
        rule.mainClock.advanceTimeBy(2_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AnalysisStage.COMPLETED, session.analysisStage.value)
        assertFalse(session.scanning.value)
        assertEquals(AnalysisDepth.FAST_PLUS, session.latestCompletedAnalysisDepth.value)
        assertEquals(fastPlusClips, session.clips.toList())
        // The figures shown are Fast+'s own, not the Fast scan's it started from.
        assertTrue(session.scanDiagnostics.value!!.sampledFrameCount > fastSamples)
    }

    @Test
    fun aTemplateReranksTheClipsWithoutRescanning() {
        launchAnalyze()
        awaitCompleted()
        val request = session.scanRequestId.value
        // Choosing a template chip reranks the existing clips; the unchanged request id shows that
        // no new scan was started.
        rule.onNodeWithText(text(R.string.template_motion)).performClick()
        rule.waitForIdle()
        assertEquals(request, session.scanRequestId.value)
        assertTrue(session.scanDiagnostics.value!!.templateApplied)
        val prefs = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
        // The chosen template is saved under selected_template by its enum name.
        assertEquals(PreferenceTemplateEngine.Template.MOTION_BURST.name, prefs.getString("selected_template", null))
    }

    @Test
    fun clipsAreSelectedAllByReasonOrOneAndANearMissIsPromoted() {
        launchAnalyze()
        awaitCompleted()
        val clips = session.clips
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("candidate_list")
        // The toggles of the list: the select-all box, then one per candidate row.
        val toggles = rule.onAllNodes(isToggleable())
        // Counts back from the end of all toggles, so any toggles above the list are skipped. For
        // example, 10 toggles and 6 clips give first = 10 - 7 = 3: the select-all box is at 3 and
        // the rows are at 4 to 9.
        val first = toggles.fetchSemanticsNodes().size - (clips.size + 1)
        val allWereSelected = clips.all { it.selected }
        // Select-all flips the whole list: if all clips were selected it clears them, otherwise it
        // selects them all.
        toggles[first].performClick()
        assertTrue(clips.all { it.selected == !allWereSelected })

        val reason = clips.first().reason
        // Tapping the first label for that reason flips only the clips with that reason back, and
        // leaves the rest as they were.
        rule.onAllNodesWithText(text(ClipReasonLabels.labelResFor(reason)))[0].performClick()
        assertTrue(clips.filter { it.reason == reason }.all { it.selected == allWereSelected })
        assertTrue(clips.filter { it.reason != reason }.all { it.selected == !allWereSelected })

        val last = clips.last()
        // first + clips.size is the index of the last row's toggle.
        toggles[first + clips.size].performClick()
        assertEquals(!last.selected, clips.last().selected)

        // Takes the first near miss before it is promoted, so its id and start can be looked up
        // afterwards.
        val nearMiss = session.nearMissClips.first()
        rule.onNodeWithText(text(R.string.near_miss_expand)).performClick()
        // The first up-arrow node promotes the first near miss. It must then leave the near-miss
        // list and appear among the clips marked as user-promoted, with the same start.
        rule.onAllNodesWithText("↑")[0].performClick()
        assertTrue(session.nearMissClips.none { it.id == nearMiss.id })
        assertTrue(clips.any { it.userPromoted && it.startMs == nearMiss.startMs })
    }
}
