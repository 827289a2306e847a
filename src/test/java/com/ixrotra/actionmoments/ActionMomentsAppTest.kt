/*
 * Checks under Robolectric that the app empties the analysis-video-cache folder inside its cache
 * directory when it starts, and again about two minutes after its last activity stops. Each test
 * leaves files with leaveFile, drives an activity through its lifecycle, and then moves the main
 * looper's clock with idleFor, either to stay short of the delay or to pass it.
 */
package com.ixrotra.actionmoments

import android.app.Activity
import android.content.res.Configuration
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The application's housekeeping of the analysis cache. */
@RunWith(RobolectricTestRunner::class)
class ActionMomentsAppTest {
    private val app = ApplicationProvider.getApplicationContext<ActionMomentsApp>()
    private val cacheDir = File(app.cacheDir, "analysis-video-cache")

    /**
     * Creates the folder if it is missing and writes one character, so the file surely exists
     * before the app acts on it.
     */
    private fun leaveFile(name: String) = File(cacheDir.apply { mkdirs() }, name).apply { writeText("x") }

    @Test
    fun startClearsFilesLeftByAnEarlierProcess() {
        val left = leaveFile("left.mp4")
        // The application is already created before the test runs, so onCreate is called again to
        // act as a fresh start that finds the left file.
        app.onCreate()
        assertFalse(left.exists())
    }

    @Test
    fun cleanupRunsTwoMinutesAfterTheLastStopUnlessAStartComesFirst() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val file = leaveFile("a.mp4")
        activity.pause().stop()
        // 110 s is still under the two-minute delay, so the file must survive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(110))
        assertTrue("not cleared before two minutes", file.exists())
        // Restarting and resuming before the delay ends must cancel the cleanup, not just put it
        // off; the 5 minutes that follow prove this.
        activity.restart().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertTrue("a start cancels the pending cleanup", file.exists())
        activity.pause().stop()
        // 121 s is just past two minutes after the second stop; listFiles being non-null also
        // shows that the folder itself is kept while its files are removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        assertEquals(0, cacheDir.listFiles()!!.size)
    }

    @Test
    fun aRotationBeforeLeavingStillLetsTheCleanupRun() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val file = leaveFile("a.mp4")
        // The activity does not handle orientation itself, so the rotation recreates it.
        activity.configurationChange(Configuration(app.resources.configuration).apply {
            // Five idle minutes after this must leave the file, so stopping the old instance
            // during recreation is not counted as leaving.
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertTrue("a rotation is no leaving", file.exists())
        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        assertFalse(file.exists())
    }
}
