/*
 * Drives the real MainActivity under Robolectric through the settings screen and checks where each
 * setting lands: shared preferences, the watermark store, the cache folder, the file log, a zip
 * written through the content resolver, and an ingest server reached over HTTP. Every test first
 * taps the gear, found by its content description. It then clicks rows by their string-resource
 * labels, scrolling each into view first, because the settings list runs past the fixed 411 by 891
 * dp window. Work the screen does in the background, such as measuring the cache, reading the log
 * or uploading, is awaited by polling the semantics tree with a ten-second limit instead of fixed
 * sleeps.
 */
package com.ixrotra.actionmoments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.stubs.DiagnosticsIngestServer
import com.ixrotra.actionmoments.stubs.MediaStoreStandIn
import com.ixrotra.actionmoments.util.ExportWatermarkPreset
import com.ixrotra.actionmoments.util.ExportWatermarkSettingsStore
import com.ixrotra.actionmoments.util.FileLog
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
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

/** The settings screen as the user reaches it from the workspace's gear button. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreenTest {
    @get:Rule
    // Effects resume on the test's main thread, as they do on the phone's main thread (toasts need a looper).
    val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    /**
     * The same application object the activity runs in, so anything the screen writes through it
     * can be read back here.
     */
    private val app = ApplicationProvider.getApplicationContext<ActionMomentsApp>()
    /**
     * Opened with the activity's own name constant, so the test reads the very file the settings
     * toggles write to.
     */
    private val prefs = app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)

    /** The settings count the app's exported clips in the phone's media store, here an empty folder. */
    @Before
    fun mediaStore() {
        // A new temporary directory for every test, so nothing counted in one test carries into
        // the next.
        MediaStoreStandIn.install(Files.createTempDirectory("media").toFile())
    }

    private fun text(id: Int) = app.getString(id)
    /**
     * The gear button and the settings title share one content description, so opening settings
     * means clicking that node.
     */
    private fun openSettings() = rule.onNodeWithContentDescription(text(R.string.settings_title)).performClick()
    /**
     * Scrolls before clicking so rows below the visible part of the list can be reached.
     * onNodeWithText fails if the label matches no node or more than one.
     */
    private fun click(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()
    private fun click(id: Int) = click(text(id))
    /**
     * The width in pixels of the gear's bounds in the root, used to detect the square layout's
     * scaling.
     */
    private fun gearWidth() = rule.onNodeWithContentDescription(text(R.string.settings_title)).fetchSemanticsNode().boundsInRoot.width
    /**
     * Goes through the back dispatcher so the same callbacks a system back gesture reaches decide
     * what closes.
     */
    private fun back() = rule.activity.onBackPressedDispatcher.onBackPressed()
    /**
     * Returns false instead of failing when nothing matches, so it serves both assertFalse and
     * waitUntil. Substring mode finds a size or status inside a longer line.
     */
    private fun shows(label: String, substring: Boolean = false) =
        rule.onAllNodesWithText(label, substring = substring).fetchSemanticsNodes().isNotEmpty()
    private fun showsDescription(label: String) =
        rule.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty()
    /**
     * Unlike click, does not scroll first; used for dialog buttons that are already on screen.
     */
    private fun tap(id: Int) = rule.onNodeWithText(text(id)).performClick()
    /**
     * Polls with substring matching and throws if the text has not appeared within ten seconds.
     */
    private fun waitFor(label: String) = rule.waitUntil(10_000) { shows(label, substring = true) }

    @Test
    fun gearOpensSettingsWithComplimentaryAccessHelpOpensOverItAndBackClosesOneLayerAtATime() {
        openSettings()
        rule.onNodeWithContentDescription(text(R.string.cd_close_settings)).assertIsDisplayed()
        // This flavour's code grants complimentary access: nothing to buy or restore.
        rule.onNodeWithText(text(R.string.settings_unlock_status_complimentary)).performScrollTo().assertIsDisplayed()
        // Absence of the purchase and restore actions is checked with shows, because a node
        // assertion would fail outright when no node exists.
        assertFalse(shows(text(R.string.settings_unlock_action_purchase)))
        assertFalse(shows(text(R.string.settings_unlock_action_restore)))

        click(R.string.settings_help_open)
        rule.onNodeWithContentDescription(text(R.string.cd_close_help)).assertIsDisplayed()
        click(R.string.help_open_support)
        // Robolectric records activities instead of starting them; this takes the intent the
        // support button sent, expected to be a plain view intent for the support address.
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://help.example/support", view.dataString)

        // The first back closes only the help layer; settings must still be in the tree.
        back()
        rule.waitForIdle()
        assertFalse(showsDescription(text(R.string.cd_close_help)))
        rule.onNodeWithContentDescription(text(R.string.cd_close_settings)).assertExists()
        back()
        rule.waitForIdle()
        assertFalse(showsDescription(text(R.string.cd_close_settings)))
        // With both layers gone, the workspace is back and shows its empty preview, since no video
        // was loaded.
        rule.onNodeWithText(text(R.string.video_preview_empty)).assertIsDisplayed()
    }

    @Test
    fun togglesPersistAndChangeWhatTheyGovern() {
        // Following the device's rotation is read when the activity is made: turning it off recreates it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, rule.activity.requestedOrientation)
        openSettings()
        // Follow-rotation starts on (orientation unspecified), so this click turns it off, and the
        // recreated activity pins portrait.
        click(R.string.settings_layout_follow_rotation_title)
        // Lets the recreation and recomposition finish before the orientation is read.
        rule.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, rule.activity.requestedOrientation)

        // Measured before square layout is switched on, as the baseline for the scaling check.
        val gearWidthBefore = gearWidth()
        // Settings is opened again after the recreation before the other settings are changed.
        openSettings()
        click(R.string.settings_candidate_short_clip_3s)
        // The watermark position is chosen before the watermark is switched off; the assertions
        // below expect the store to keep the preset while the watermark is disabled.
        click(R.string.settings_export_watermark_style_bottom_left)
        click(R.string.settings_export_watermark_title)
        click(R.string.settings_layout_force_square_title)
        // Passing false as the default means a key that was never written fails the check.
        assertTrue(prefs.getBoolean(MainActivity.KEY_FORCE_SQUARE_LAYOUT, false))
        assertEquals("3s", prefs.getString(MainActivity.KEY_CANDIDATE_SHORT_CLIP_OPTION, null))
        // The exporter reads this store when it renders a clip.
        val watermark = ExportWatermarkSettingsStore(app).load()
        assertFalse(watermark.enabled)
        assertEquals(ExportWatermarkPreset.BOTTOM_LEFT_INLINE, watermark.preset)

        // The square layout draws the workspace on a large canvas scaled down into a square.
        back()
        rule.waitForIdle()
        val gearWidthAfter = gearWidth()
        // Requiring less than half the old width shows a real scale-down, not rounding; the
        // message prints both widths on failure.
        assertTrue("gear $gearWidthBefore px then $gearWidthAfter px wide", gearWidthAfter < gearWidthBefore / 2)
        // The square is scaled about its middle, so the workspace stays on the screen.
        val gear = rule.onNodeWithContentDescription(text(R.string.settings_title)).fetchSemanticsNode().positionInRoot
        val screen = rule.onRoot().fetchSemanticsNode().boundsInRoot
        assertTrue("gear at $gear on $screen", screen.contains(gear))
    }

    @Test
    fun clearCacheRemovesTheCachedVideosAndUpdatesTheUsage() {
        // Writes 3 × 1024 × 1024 = 3,145,728 zero bytes into the analysis video cache. The screen
        // is expected to show 3.0 MB, so the usage figure counts in 1024-byte steps.
        val cached = File(File(app.cacheDir, "analysis-video-cache").apply { mkdirs() }, "camera.mp4")
        cached.writeBytes(ByteArray(3 * 1024 * 1024))
        openSettings()
        // The usage figure appears only once it has been computed, so the test waits for it.
        waitFor("3.0 MB")

        click(R.string.settings_clear_cache)
        // Waits for the old figure to disappear before checking that the file itself was deleted.
        rule.waitUntil(10_000) { !shows("3.0 MB", substring = true) }
        assertFalse(cached.exists())
        // Scrolls the usage row into view so its value is in the semantics tree when read.
        rule.onNodeWithText(text(R.string.settings_cache_usage_title)).performScrollTo()
        assertTrue(shows("0 B"))
    }

    @Test
    fun logViewerShowsTheLogAndClearLogsEmptiesIt() {
        // Writes to the same file log the viewer and the clear action work on.
        FileLog.w("SettingsTest", "marker line for the viewer")
        openSettings()
        click(R.string.settings_view_logs)
        // The viewer loads the log asynchronously, so the marker is awaited rather than asserted
        // at once.
        waitFor("marker line for the viewer")
        tap(R.string.settings_log_dialog_close)
        assertFalse(shows(text(R.string.settings_log_dialog_title)))

        // After clearing, the viewer still opens with its title but no longer holds the marker
        // line.
        click(R.string.settings_clear_logs)
        click(R.string.settings_view_logs)
        rule.onNodeWithText(text(R.string.settings_log_dialog_title)).assertIsDisplayed()
        assertFalse(shows("marker line for the viewer", substring = true))
    }

    @Test
    fun exportWritesAZipHoldingTheLogWhereTheUserChose() {
        FileLog.w("SettingsTest", "marker line for the export")
        openSettings()
        // Export does not write anywhere itself; it first asks the system to create a zip
        // document.
        click(R.string.settings_export_diagnostics)

        // Takes the recorded create-document request so it can be answered as the picker would.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("application/zip", request.intent.type)
        // The file name comes from the title the app proposes in EXTRA_TITLE; the not-null
        // assertion fails if the app proposed none.
        val target = File(Files.createTempDirectory("export").toFile(), request.intent.getStringExtra(Intent.EXTRA_TITLE)!!)
        val chosen = Uri.fromFile(target)
        // The document the user picks, as the documents app would hand it over.
        shadowOf(rule.activity.contentResolver).registerOutputStreamSupplier(chosen) { FileOutputStream(target) }
        // Answers the request with RESULT_OK and the chosen URI, which resumes the export.
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(chosen))

        // Each poll runs the main looper, since the export may post work there. The file counts as
        // done only when it is non-empty and opens as a zip; a half-written file fails to open.
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            target.length() > 0 && runCatching { ZipFile(target).close() }.isSuccess
        }
        ZipFile(target).use { zip ->
            val log = zip.getInputStream(zip.getEntry("app.log")).bufferedReader().readText()
            assertTrue(log.contains("marker line for the export"))
        }
    }

    @Test
    fun uploadSendsTheBundleAndShowsTheReceiptAndARefusalShowsItsFailure() {
        // The server stores each bundle it accepts as a file under this directory.
        val storeDir = Files.createTempDirectory("ingest").toFile()
        DiagnosticsIngestServer(storeDir).use { server ->
            System.setProperty("actionmoments.diagnostics.ingestUrl", server.url)
            try {
                openSettings()
                click(R.string.settings_upload_diagnostics)
                waitFor(text(R.string.settings_upload_status_success))
                // single() fails unless exactly one bundle was stored.
                val stored = storeDir.walk().single { it.isFile }
                // The receipt shows the success text, a middle dot and the size formatted by the
                // app's own formatFileSize, which matches the bytes the server stored.
                assertTrue(shows("${text(R.string.settings_upload_status_success)} · ${formatFileSize(stored.length())}", substring = true))
                // After an upload the app offers to clear the local logs.
                rule.onNodeWithText(text(R.string.action_clear_local_logs)).assertIsDisplayed()
                // Dismisses the offer without clearing, so the log remains for the second upload.
                tap(R.string.action_dismiss)

                // From here on the server answers uploads with HTTP 503.
                server.refuseWithStatus = 503
                click(R.string.settings_upload_diagnostics)
                // The failure status includes the HTTP code the server returned.
                waitFor("${text(R.string.settings_upload_status_failed)} · HTTP 503")
                // Still one stored file: the refused upload left nothing behind.
                assertEquals(1, storeDir.walk().count { it.isFile })
            } finally {
                System.clearProperty("actionmoments.diagnostics.ingestUrl")
            }
        }
    }
}
