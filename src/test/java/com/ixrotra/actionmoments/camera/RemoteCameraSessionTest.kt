package com.ixrotra.actionmoments.camera

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.stubs.GoProCameraServer
import com.ixrotra.actionmoments.ui.AnalysisDepth
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job of issue 8 through the session the camera dialog drives: open on the camera's Wi-Fi, list, choose. */
@RunWith(RobolectricTestRunner::class)
class RemoteCameraSessionTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val folder = Files.createTempDirectory("gopro").toFile()
    private val server = GoProCameraServer(folder)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @After
    fun tearDown() {
        scope.cancel()
        server.close()
        System.clearProperty("actionmoments.gopro.baseUrl")
        folder.deleteRecursively()
    }

    @Test
    fun openingOnTheCameraWifiListsItsVideosAndHandsTheChosenOneToAnalysis() {
        writeTestVideo(folder, "GX010001.MP4", frames = 4, modifiedAtMs = 1_700_000_000_000L)
        writeTestVideo(folder, "GX010002.MP4", frames = 4, modifiedAtMs = 1_700_000_600_000L)
        System.setProperty("actionmoments.gopro.baseUrl", server.baseUrl)
        connectToWifi(app, "GP25001234")
        val session = buildSession()
        shadowOf(app).grantPermissions(*session.requiredWifiPermissions.toTypedArray())

        session.open(forceRestart = false)
        idleUntil { session.dialogState.videos.size == 2 }

        assertEquals(RemoteCameraConnectionState.CONNECTED, session.dialogState.connectionState)
        assertEquals("GoPro", session.dialogState.cameraDisplayName)
        assertEquals(listOf("GX010002.MP4", "GX010001.MP4"), session.dialogState.videos.map { it.displayName })

        var chosen: CameraVideoItem? = null
        session.onRequestRemoteAnalysis = { launch, video ->
            chosen = video
            assertEquals(video?.downloadUrl, launch.targetUri.toString())
        }
        session.selectVideo(session.dialogState.videos[1].id)
        session.analyzeCurrentVideo(AnalysisDepth.FAST)

        assertEquals("${server.baseUrl}/videos/DCIM/100GOPRO/GX010001.MP4", chosen?.downloadUrl)
        assertEquals(false, session.dialogState.visible)
        assertTrue(session.shouldKeepAlive)
    }

    private fun buildSession(): RemoteCameraSession {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val knowledgeStore = CameraConnectionKnowledgeStore(activity)
        val router = RemoteCameraBrandRouter(
            activity,
            knowledgeStore,
            listOf(
                GoProRemoteCameraMediaAdapter(GoProCameraRemoteService(activity)),
                Insta360RemoteCameraMediaAdapter(Insta360CameraRemoteService(activity)),
            ),
        )
        return RemoteCameraSession(
            activity,
            scope,
            CameraWifiAutoConnector(activity),
            CameraWifiCredentialStore(activity),
            knowledgeStore,
            router,
            RemoteCameraCoordinator(activity, knowledgeStore, router, emptyMap()),
            emptyMap(),
            showToast = {},
            showThrottledToast = {},
        )
    }

    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }
}
