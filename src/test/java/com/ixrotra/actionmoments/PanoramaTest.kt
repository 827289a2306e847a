/*
 * Checks that only a video marked as equirectangular gets the look-around controls. Each open
 * writes a 3-second video with no motion into the cache dir, launches it through the ANALYZE
 * intent and waits until the session knows the video and its panorama info. markAsPanorama appends
 * an XMP box inside moov, so the same generated file is read as 360°. The compose rule is empty
 * and time moves only when advanceUntil moves it, stepping the main looper, the compose clock and
 * real threads together. activity and session are looked up through the current scenario on every
 * access, so they follow the second launch.
 */
package com.ixrotra.actionmoments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.processing.ScanVideoUseCaseTest
import com.ixrotra.actionmoments.stubs.PassThroughVideoDecoders
import com.ixrotra.actionmoments.stubs.ShadowJcodecMediaExtractor
import com.ixrotra.actionmoments.stubs.ShadowJcodecMediaMetadataRetriever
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
import java.nio.ByteBuffer
import java.time.Duration

/** A 360° video gets the look-around controls: sensor on/off and reset view. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp", shadows = [ShadowJcodecMediaMetadataRetriever::class, ShadowJcodecMediaExtractor::class])
class PanoramaTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun installDecoders() = PassThroughVideoDecoders.install()

    /**
     * Closes whichever scenario open() launched last; the test closes the first one itself before
     * reopening.
     */
    @After
    fun close() = scenario.close()

    private fun text(id: Int) = context.getString(id)

    private val activity: MainActivity
        get() {
            var found: MainActivity? = null
            // onActivity runs the block on the main thread before returning, so found is set by
            // the next line unless no activity is alive.
            scenario.onActivity { found = it }
            return found!!
        }
    private val session get() = ViewModelProvider(activity)[MainSessionViewModel::class.java]

    /**
     * Each round idles the looper 50 ms, advances the compose clock 50 ms and sleeps 5 ms of real
     * time so other threads can run. A 1_000 ms limit therefore allows 20 rounds.
     */
    private fun advanceUntil(limitMs: Long, condition: () -> Boolean) {
        var waited = 0L
        while (!condition()) {
            assertTrue("condition not met within ${limitMs}ms", waited < limitMs)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.mainClock.advanceTimeBy(50)
            Thread.sleep(5)
            waited += 50
        }
    }

    private fun video(name: String) =
        ScanVideoUseCaseTest.writeVideo(File(context.cacheDir, name), seconds = 3, bursts = emptyList())

    /** Writes the spherical XMP a 360° camera leaves in its moov box (which jcodec writes last). */
    private fun markAsPanorama(file: File): File {
        val bytes = file.readBytes()
        var offset = 0
        // Walks the top-level boxes; each starts with a 4-byte big-endian size, which includes the
        // header, followed by a 4-byte type.
        while (offset < bytes.size) {
            val header = ByteBuffer.wrap(bytes)
            // A size of 1 means a 64-bit size follows the type (jcodec writes mdat that way).
            val size = header.getInt(offset).let { if (it == 1) header.getLong(offset + 8).toInt() else it }
            if (String(bytes, offset + 4, 4, Charsets.ISO_8859_1) == "moov") {
                // moov must be the last box, so the new box can go at the end of the file with
                // only moov's size growing.
                check(offset + size == bytes.size)
                val xmp = "<GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType>".toByteArray()
                // The free box's size field counts its own 8-byte header plus the XMP text.
                val box = ByteBuffer.allocate(8 + xmp.size).putInt(8 + xmp.size).put("free".toByteArray()).put(xmp).array()
                // ByteBuffer.wrap shares the array, so this write changes bytes itself: a
                // 1_000-byte moov becomes 1_000 plus the box size.
                header.putInt(offset, size + box.size)
                file.writeBytes(bytes + box)
                return file
            }
            offset += size
        }
        // Reached when the walk ends without finding a box typed moov.
        error("no moov box in $file")
    }

    private fun open(video: File) {
        val intent = Intent(BuildConfig.ANALYZE_ACTION, Uri.fromFile(video), context, MainActivity::class.java)
        scenario = ActivityScenario.launch(intent)
        // Does not wait for analysis: only for the chosen video and its panorama info, the two
        // values these checks need.
        advanceUntil(60_000) { session.selectedVideo.value != null && session.panoramaVideoInfo.value != null }
    }

    @Test
    fun onlyA360VideoGetsTheSensorAndResetControls() {
        open(video("flat.mp4"))
        // The unmarked file is read as flat, and the reset control is never composed.
        assertFalse(session.panoramaVideoInfo.value!!.isPanorama)
        rule.onNodeWithText(text(R.string.panorama_action_reset_view)).assertDoesNotExist()
        // Closed before the second launch; @After closes that later scenario.
        scenario.close()

        // This build's unlock is complimentary, so a local 360° video is inspected and gets its controls.
        open(markAsPanorama(video("360.mp4")))
        assertTrue(session.panoramaVideoInfo.value!!.isPanorama)
        // Tapping the control that reads as sensor-on turns the sensor off; its label and the
        // feedback text change to match.
        rule.onNodeWithText(text(R.string.cd_panorama_sensor_on)).performClick()
        rule.onNodeWithText(text(R.string.cd_panorama_sensor_off)).assertExists()
        rule.onNodeWithText(text(R.string.preview_feedback_panorama_sensor_off)).assertExists()

        // Reset view rebuilds the look-around view and turns the sensor back on.
        rule.onNodeWithText(text(R.string.panorama_action_reset_view)).performClick()
        // The new scenario has a new session, so the first reset takes the nonce to 1.
        assertEquals(1, session.panoramaResetNonce.value)
        rule.onNodeWithText(text(R.string.preview_feedback_panorama_reset)).assertExists()
        // The sensor comes back on only after time moves, so this waits up to 1 s of stepped time.
        advanceUntil(1_000) { rule.onAllNodesWithText(text(R.string.cd_panorama_sensor_on)).fetchSemanticsNodes().isNotEmpty() }
    }
}
