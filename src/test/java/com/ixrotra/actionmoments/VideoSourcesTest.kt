/*
 * Runs MainActivity with jcodec-backed shadows for metadata and extraction, so the small MP4s
 * written by ScanVideoUseCaseTest.writeVideo can be read under Robolectric. Each test lays out
 * videos in a temporary folder and presents that folder either as the phone's media store or as a
 * USB drive. It then walks the source flow through its permission step, selects the newest tile
 * and waits for the session view model to hold the chosen video's URI. The two timestamps only
 * need to differ: tiles are listed newest first, and the older tile's caption shows when the list
 * has loaded.
 */
package com.ixrotra.actionmoments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.ixrotra.actionmoments.media.requiredPhoneVideoPermissions
import com.ixrotra.actionmoments.processing.ScanVideoUseCaseTest
import com.ixrotra.actionmoments.stubs.MediaStoreStandIn
import com.ixrotra.actionmoments.stubs.ShadowJcodecMediaExtractor
import com.ixrotra.actionmoments.stubs.ShadowJcodecMediaMetadataRetriever
import com.ixrotra.actionmoments.stubs.UsbDriveStandIn
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A video brought in from the phone's library or a USB drive is analysed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowJcodecMediaMetadataRetriever::class, ShadowJcodecMediaExtractor::class])
class VideoSourcesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val root = Files.createTempDirectory("sources").toFile()
    private val older = 1_600_000_000_000L
    private val newer = 1_700_000_000_000L

    private fun text(id: Int) = rule.activity.getString(id)

    /**
     * Creates parent folders, writes a two-frame video and sets its modified time, which the
     * listing shows as the capture time and sorts by.
     */
    private fun video(path: String, modifiedAtMs: Long) = File(root, path).apply {
        parentFile!!.mkdirs()
        ScanVideoUseCaseTest.writeVideo(this, 2, emptyList())
        setLastModified(modifiedAtMs)
    }

    private fun waitForText(value: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Grants whichever permissions the app requires for phone video at the running SDK level,
     * directly on the shadow application.
     */
    private fun grantMediaAccess() = shadowOf(rule.activity.application).grantPermissions(*requiredPhoneVideoPermissions())

    /** Picks the newest tile by its select box and presses the dialog's analyze button. */
    private fun pickNewestAndAnalyze(analyzeLabel: Int): Uri? {
        // The older tile's caption is awaited as a sign that both tiles are on screen.
        waitForText(formatVideoCapturedAt(older))
        // A select box is the only clickable node exactly 34 dp wide, converted to pixels for the
        // current density. Index 0 is the newest tile, as the name checks in the tests confirm.
        val selectBoxPx = with(rule.density) { 34.dp.roundToPx() }
        rule.onAllNodes(SemanticsMatcher("select box") { it.config.contains(SemanticsActions.OnClick) && it.size.width == selectBoxPx })[0]
            .performClick()
        rule.onNodeWithText(text(analyzeLabel)).performClick()
        // Scoped to the activity, so it is the same instance the UI writes the chosen source into.
        val session = ViewModelProvider(rule.activity)[MainSessionViewModel::class.java]
        // The analysis source is set asynchronously; the test waits until it is non-null.
        rule.waitUntil(10_000) { session.analysisSourceVideo.value != null }
        return session.analysisSourceVideo.value
    }

    @Test
    fun phoneLibraryAsksForAccessThenAnalysesTheChosenVideo() {
        video("DCIM/Camera/older.mp4", older)
        video("DCIM/Camera/newer.mp4", newer)
        MediaStoreStandIn.install(root)
        rule.onNodeWithText(text(R.string.source_local_video_horizontal)).performClick()
        // Without the permission, the phone source first shows an explanation with an action to
        // grant access.
        rule.onNodeWithText(text(R.string.phone_video_permission_title)).assertExists()

        // Granted before the action is pressed, so the request it makes succeeds at once.
        grantMediaAccess()
        rule.onNodeWithText(text(R.string.phone_video_permission_action)).performClick()
        val analysed = pickNewestAndAnalyze(R.string.phone_video_action_analyze)!!

        // Reads the display name column of the analysed URI to confirm which file was chosen.
        rule.activity.contentResolver.query(analysed, arrayOf("_display_name"), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("newer.mp4", it.getString(0))
        }
    }

    @Test
    fun usbDriveAsksForItsFolderThenAnalysesTheChosenVideo() {
        video("DCIM/100GOPRO/GX010001.MP4", older)
        video("DCIM/100GOPRO/GX010002.MP4", newer)
        // Serves the folder as a drive and returns the tree URI the picker answer uses below.
        val drive = UsbDriveStandIn.install(root)
        grantMediaAccess()
        rule.onNodeWithText(text(R.string.source_external_horizontal)).performClick()
        rule.onNodeWithText(text(R.string.external_source_usb_title)).performClick()
        // Starts the system folder picker for the drive's tree.
        rule.onNodeWithText(text(R.string.usb_saf_grant_action)).performClick()

        // The system folder picker answers with the drive's tree.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(drive.treeUri))
        val analysed = pickNewestAndAnalyze(R.string.media_browser_analyze)!!

        // The document ID is the drive's volume ID, a colon, and the path from the drive's root to
        // the newer file.
        assertEquals("1A2B-3C4D:DCIM/100GOPRO/GX010002.MP4", DocumentsContract.getDocumentId(analysed))
    }

    @Test
    fun emptyLibraryShowsItsEmptyState() {
        // The folder holds no videos, so once access is granted the library shows its empty-state
        // text.
        MediaStoreStandIn.install(root)
        grantMediaAccess()
        rule.onNodeWithText(text(R.string.source_local_video_horizontal)).performClick()
        waitForText(text(R.string.phone_video_empty_local))
    }
}
