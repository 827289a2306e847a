package com.ixrotra.actionmoments.media

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.formatVideoCapturedAt
import com.ixrotra.actionmoments.stubs.MediaStoreStandIn
import com.ixrotra.actionmoments.stubs.UsbDriveStandIn
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1 and 2: picking a video in the phone and USB dialogs and handing it on for analysis. */
@RunWith(RobolectricTestRunner::class)
class VideoDialogsTest {
    /** The manifest names no plain ComponentActivity, so the package manager is told of it. */
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val root = Files.createTempDirectory("dialog").toFile()
    private val picked = mutableListOf<Uri>()
    private val older = 1_600_000_000_000L
    private val newer = 1_700_000_000_000L

    private fun video(path: String, modifiedAtMs: Long) = File(root, path).apply {
        parentFile!!.mkdirs()
        writeBytes(ByteArray(16))
        setLastModified(modifiedAtMs)
    }

    /** Waits for the grid's date headers, picks the first (newest) tile and presses Analyze. */
    private fun pickNewestAndAnalyze(analyzeLabel: Int) {
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(formatVideoCapturedAt(older))).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText(formatVideoCapturedAt(newer)).assertExists()
        val analyze = compose.onNodeWithText(compose.activity.getString(analyzeLabel))
        analyze.performClick()
        assertEquals(emptyList<Uri>(), picked)
        val selectBoxPx = with(compose.density) { 34.dp.roundToPx() }
        compose.onAllNodes(
            SemanticsMatcher("select box") { node ->
                SemanticsActions.OnClick in node.config && node.size.width == selectBoxPx
            },
        )[0].performClick()
        analyze.performClick()
    }

    @Test
    fun phoneDialogHandsOnTheChosenLibraryVideo() {
        video("DCIM/Camera/older.mp4", older)
        video("DCIM/Camera/newer.mp4", newer)
        MediaStoreStandIn.install(root)
        compose.setContent {
            PhoneVideoDialog(
                visible = true, hasMediaAccess = true, permissionRefreshKey = 0, onDismiss = {},
                onRequestMediaAccess = {}, onAnalyzeSelectedUri = { picked += it },
            )
        }

        pickNewestAndAnalyze(R.string.phone_video_action_analyze)

        assertEquals(1, picked.size)
        compose.activity.contentResolver.query(picked.single(), arrayOf("_display_name"), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("newer.mp4", it.getString(0))
        }
    }

    @Test
    fun usbDialogHandsOnTheChosenDriveVideoOnceTheTreeIsGranted() {
        video("DCIM/100GOPRO/GX010001.MP4", older)
        video("DCIM/100GOPRO/GX010002.MP4", newer)
        val drive = UsbDriveStandIn.install(root)
        UsbSafAccess.persistUsbTreeUri(compose.activity, drive.treeUri)
        compose.setContent {
            UsbVideoDialog(
                visible = true, hasMediaAccess = true, permissionRefreshKey = 0, onDismiss = {},
                onRequestMediaAccess = {}, onAnalyzeSelectedUri = { picked += it },
            )
        }

        pickNewestAndAnalyze(R.string.media_browser_analyze)

        assertEquals(listOf("1A2B-3C4D:DCIM/100GOPRO/GX010002.MP4"), picked.map(DocumentsContract::getDocumentId))
    }
}
