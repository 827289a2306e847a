package com.ixrotra.actionmoments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.processing.ScanVideoUseCaseTest
import com.ixrotra.actionmoments.stubs.PassThroughVideoDecoders
import com.ixrotra.actionmoments.stubs.ShadowJcodecMediaExtractor
import com.ixrotra.actionmoments.stubs.ShadowJcodecMediaMetadataRetriever
import com.ixrotra.actionmoments.ui.AnalysisStage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** The analysed video plays in full and clip by clip, seeks, loops, mutes and denoises. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp", shadows = [ShadowJcodecMediaMetadataRetriever::class, ShadowJcodecMediaExtractor::class])
class PlaybackTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun installDecoders() = PassThroughVideoDecoders.install()

    @After
    fun close() = scenario.close()

    private fun text(id: Int) = context.getString(id)

    private val activity: MainActivity
        get() {
            var found: MainActivity? = null
            scenario.onActivity { found = it }
            return found!!
        }
    private val session get() = ViewModelProvider(activity)[MainSessionViewModel::class.java]
    /**
     * Both !! fail fast if the player view or its player is not there yet.
     */
    private val player get() = activity.findViewById<PlayerView>(R.id.preview_player_view)!!.player!!

    /** Lets the host's clock, the player's threads and the compose clock run on by [ms]. */
    private fun advance(ms: Long) {
        // Runs in whole 50 ms steps only: 120 ms runs two steps (100 ms), and 30 ms runs none.
        repeat((ms / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.mainClock.advanceTimeBy(50)
            // A short real sleep gives the player's own threads time, which idling the main looper
            // does not.
            Thread.sleep(5)
        }
    }

    /**
     * The limit is simulated time, spent in 100 ms steps.
     */
    private fun advanceUntil(limitMs: Long, condition: () -> Boolean) {
        var waited = 0L
        while (!condition()) {
            assertTrue("condition not met within ${limitMs}ms", waited < limitMs)
            advance(100)
            waited += 100
        }
    }

    /** Hands the video in as another app would (an ANALYZE intent) and waits for its analysis. */
    private fun open(video: File) {
        val intent = Intent(BuildConfig.ANALYZE_ACTION, Uri.fromFile(video), context, MainActivity::class.java)
        scenario = ActivityScenario.launch(intent)
        // Waits for both finished analysis and a ready player, so every test starts from a loaded,
        // paused player.
        advanceUntil(120_000) {
            session.analysisStage.value == AnalysisStage.COMPLETED &&
                activity.findViewById<PlayerView>(R.id.preview_player_view)?.player?.playbackState == Player.STATE_READY
        }
    }

    /**
     * 8 s with one burst at 3–5 s; the middle of the timeline, about 4 s, falls inside it.
     */
    private fun motionVideo() = ScanVideoUseCaseTest.writeVideo(
        File(context.cacheDir, "moves.mp4"), seconds = 8, bursts = listOf(3_000L..5_000L)
    )

    /** Taps the timeline strip, which sits 8dp under the panel's control row, at [fraction] of its width. */
    private fun tapTimeline(fraction: Float) {
        val controls = rule.onNodeWithText(text(R.string.cd_unmuted)).getBoundsInRoot()
        val density = activity.resources.displayMetrics.density
        // Dp is turned into pixels for the touch: a control row ending at 300 dp, at density 2,
        // gives (300 + 20) × 2 = 640 px.
        val y = (controls.bottom + 8.dp + 12.dp).value * density
        rule.onRoot().performTouchInput { click(Offset(width * fraction, y)) }
    }

    /** Taps the video itself, where the player view shows it, above its middle (clear of any button). */
    private fun tapVideo() {
        val view = activity.findViewById<PlayerView>(R.id.preview_player_view)!!
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val root = IntArray(2).also { activity.findViewById<View>(android.R.id.content)!!.getLocationInWindow(it) }
        // Window positions minus the content root's give the view's offset in root coordinates. A
        // quarter of the height keeps clear of centred buttons.
        rule.onRoot().performTouchInput { click(Offset(at[0] - root[0] + view.width / 2f, at[1] - root[1] + view.height / 4f)) }
    }

    @Test
    fun playPauseFullAndSeekOnTheTimeline() {
        open(motionVideo())
        // Analysis leaves the player ready but not playing.
        assertFalse(player.isPlaying)

        rule.onNodeWithContentDescription(text(R.string.cd_play_full)).performClick()
        advance(500)
        assertTrue(player.isPlaying)
        rule.onNodeWithContentDescription(text(R.string.cd_pause_full)).performClick()
        advance(200)
        assertFalse(player.isPlaying)

        // Paused in full mode, a tap at the middle of the strip seeks there and play resumes from it.
        tapTimeline(0.5f)
        advance(200)
        val seekedMs = player.currentPosition
        // The middle of 8 s is about 4 s; the 3–5 s range allows for where the seek lands.
        assertTrue("seeked to $seekedMs", seekedMs in 3_000L..5_000L)
        rule.onNodeWithContentDescription(text(R.string.cd_play_full)).performClick()
        advance(600)
        assertTrue(player.isPlaying)
        // After 600 ms of play the position must still be within 1.5 s of the seek point, not back
        // at the start.
        assertTrue("resumed at ${player.currentPosition}", player.currentPosition in seekedMs..seekedMs + 1_500L)

        // While it plays the overlay hides itself; a tap on the video pauses it and brings the overlay back.
        advance(1_500)
        // After 1.5 s of play the overlay, and its pause button with it, is gone.
        rule.onNodeWithContentDescription(text(R.string.cd_pause_full)).assertDoesNotExist()
        tapVideo()
        advance(200)
        assertFalse(player.isPlaying)
        // A pause, not a stop: the player stays READY.
        assertEquals(Player.STATE_READY, player.playbackState)
        rule.onNodeWithContentDescription(text(R.string.cd_play_full)).assertExists()
        tapVideo()
        advance(200)
        assertTrue(player.isPlaying)

        // Leaving the app pauses the video; coming back plays it on from where it stopped.
        scenario.moveToState(Lifecycle.State.CREATED)
        advance(200)
        assertFalse(player.isPlaying)
        val stoppedAtMs = player.currentPosition
        scenario.moveToState(Lifecycle.State.RESUMED)
        advanceUntil(3_000) { player.isPlaying }
        // Play resumes from the stop point, within 1 s.
        assertTrue("back at ${player.currentPosition}", player.currentPosition in stoppedAtMs..stoppedAtMs + 1_000L)
    }

    @Test
    fun aChosenClipPlaysInsideItsRangeAndLoopsUntilLoopIsOff() {
        open(motionVideo())
        // The shortest clip keeps the loop phase brief.
        val clip = session.clips.minBy { it.endMs - it.startMs }
        // Must match the row's time label exactly, as formatMs renders it.
        val label = "${formatMs(clip.startMs)} - ${formatMs(clip.endMs)}"

        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(label))
        // The row's play button is the clickable circle left of its time label.
        val labelBounds = rule.onNodeWithText(label).getBoundsInRoot()
        // The first clickable node whose right edge is at or left of the label and whose vertical
        // span overlaps the label's.
        val playButton = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().first { node ->
            val bounds = node.boundsInRoot
            bounds.right <= labelBounds.left.value && bounds.bottom >= labelBounds.top.value && bounds.top <= labelBounds.bottom.value
        }
        rule.onRoot().performTouchInput { click(playButton.boundsInRoot.center) }
        advance(300)
        assertEquals(PlayMode.CLIP, session.playMode.value)
        assertTrue(player.isPlaying)
        // Loop is on by default: past the clip's end the position stays inside the clip, back at
        // its start, and the player keeps playing.
        var previous = player.currentPosition
        var wrapped = false
        // One sample every 200 ms across the clip plus 1 s, so the end is passed at least once: a
        // 2_000 ms clip gives 15 samples.
        repeat(((clip.endMs - clip.startMs + 1_000L) / 200).toInt()) {
            advance(200)
            val now = player.currentPosition
            // Allows 50 ms before the start and 250 ms past the end for seeks and the 200 ms
            // sampling.
            assertTrue("at $now outside ${clip.startMs}..${clip.endMs}", now in clip.startMs - 50..clip.endMs + 250)
            // A drop in position means playback went back to the clip's start.
            if (now < previous) wrapped = true
            previous = now
        }
        assertTrue(wrapped)
        assertTrue(player.isPlaying)

        // Labels show the current state, so tapping "loop on" turns loop off.
        rule.onNodeWithText(text(R.string.cd_loop_on)).performClick()
        advanceUntil(clip.endMs - clip.startMs + 1_000) { !player.isPlaying }
        // With loop off, play stops at the clip's end, within 100 ms.
        assertTrue(player.currentPosition >= clip.endMs - 100)
        rule.onNodeWithText(text(R.string.cd_loop_off)).assertExists()

        // Play full leaves the clip: the whole video plays on past the clip's end.
        rule.onNodeWithContentDescription(text(R.string.cd_play_full)).performClick()
        advance(300)
        assertEquals(PlayMode.FULL, session.playMode.value)
        // More than 200 ms past the clip's end shows play is no longer held to the clip.
        advanceUntil(8_000) { player.currentPosition > clip.endMs + 200 }
        assertTrue(player.isPlaying)
    }

    @Test
    fun muteSilencesThePlayerAndDenoiseIsKeptAcrossARestart() {
        open(motionVideo())

        rule.onNodeWithText(text(R.string.cd_unmuted)).performClick()
        advance(100)
        // Mute sets the volume to 0, and unmute restores it to 1.
        assertEquals(0f, player.volume)
        rule.onNodeWithText(text(R.string.cd_muted)).performClick()
        advance(100)
        assertEquals(1f, player.volume)

        rule.onNodeWithText(text(R.string.cd_basic_denoise_off)).performClick()
        advance(100)
        rule.onNodeWithText(text(R.string.cd_basic_denoise_on)).assertExists()
        rule.onNodeWithText(text(R.string.cd_unmuted)).performClick()
        advance(100)

        // The denoise choice is a saved preference; mute lasts only as long as the screen.
        scenario.recreate()
        advance(500)
        rule.onNodeWithText(text(R.string.cd_basic_denoise_on)).assertExists()
        // Mute was turned on before the recreate, yet the screen comes back unmuted.
        rule.onNodeWithText(text(R.string.cd_unmuted)).assertExists()
    }
}
