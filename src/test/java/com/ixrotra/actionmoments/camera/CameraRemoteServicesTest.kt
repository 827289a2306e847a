/*
 * Tests the GoPro and Insta360 remote services against local HTTP servers serving a temporary
 * folder. The servers' base URLs are passed in through system properties, and the Wi-Fi SSID is
 * set through Robolectric's Wi-Fi shadow. Each test lists the videos, then downloads one into
 * analysis-video-cache, where a planted "analysis_<name>.partial" file plays the part of a cut
 * download. The server's request log shows whether the service resumed from a byte offset,
 * restarted, or made no request at all. Every service call goes through onCamera, and tearDown
 * closes the servers and clears the properties.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.stubs.GoProCameraServer
import com.ixrotra.actionmoments.stubs.Insta360CameraServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job of issue 8: list a camera's videos over its Wi-Fi and download one for analysis. */
@RunWith(RobolectricTestRunner::class)
class CameraRemoteServicesTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val folder = Files.createTempDirectory("camera").toFile()
    private val cacheDir = File(app.cacheDir, "analysis-video-cache")
    /**
     * Servers are added here as they are created, so tearDown closes them even when an assertion
     * fails.
     */
    private val closing = mutableListOf<AutoCloseable>()

    @After
    fun tearDown() {
        closing.forEach { it.close() }
        System.clearProperty(GOPRO_PROPERTY)
        System.clearProperty(INSTA360_PROPERTY)
        folder.deleteRecursively()
    }

    @Test
    fun goProListsTheFolderNewestFirstAndResumesACutDownload() {
        val older = writeVideo("GX010001.MP4", frames = 12, modifiedAtMs = 1_700_000_000_000L)
        val newer = writeVideo("GX010002.MP4", frames = 6, modifiedAtMs = 1_700_000_600_000L)
        // These two files are the newest, yet the assertion below expects neither in the listing.
        writeVideo("GL010002.LRV", frames = 2, modifiedAtMs = 1_700_000_700_000L)
        writeVideo("GL010003.MP4", frames = 2, modifiedAtMs = 1_700_000_800_000L)
        val server = GoProCameraServer(folder).also(closing::add)
        System.setProperty(GOPRO_PROPERTY, server.baseUrl)
        // Sets the SSID the service sees, so the listed camera can be remembered under that
        // network name.
        connectToWifi(app, "GP25001234")
        val service = GoProCameraRemoteService(app)

        val videos = onCamera { service.listVideos() }

        assertEquals(listOf(newer.name, older.name), videos.map { it.displayName })
        assertEquals(older.length(), videos[1].fileSizeBytes)
        // The capture time is expected to equal the file's modified time on the camera.
        assertEquals(1_700_000_000_000L, videos[1].capturedAtEpochMs)
        assertNotNull("a listed camera is remembered", CameraConnectionKnowledgeStore(app).findBySsid("GP25001234"))

        // Plants the first third of the file as a partial download, so only the rest should be
        // fetched.
        val cut = older.length() / 3
        writePartial(older, cut)
        val progress = mutableListOf<RemoteDownloadProgress>()
        val result = onCamera { service.prepareVideoForAnalysis(videos[1]) { progress += it } }

        assertArrayEquals(older.readBytes(), File(result.uri.path!!).readBytes())
        assertFalse(result.reusedExisting)
        // A range request starting at the cut shows that the download resumed instead of starting
        // over.
        assertTrue(server.requests.toString(), "GET /videos/DCIM/100GOPRO/${older.name} bytes=$cut-" in server.requests)
        // The first progress report already counts the bytes on disk, and the last one reaches a
        // fraction of 1.
        assertEquals(cut, progress.first().bytesCopied)
        assertEquals(1f, progress.last().fraction)

        val requestsBefore = server.requests.size
        // The second call finds a complete copy of the listed size and makes no request, so the
        // request count stays the same.
        assertTrue(onCamera { service.prepareVideoForAnalysis(videos[1]) }.reusedExisting)
        assertEquals("a cached copy of the listed size is reused", requestsBefore, server.requests.size)
    }

    @Test
    fun insta360ListsTheDirectoryIndexAndResumesACutDownload() {
        val first = writeVideo("VID_20240101_120000_00_001.mp4", frames = 12, modifiedAtMs = 1_704_106_800_000L)
        val second = writeVideo("VID_20240102_120000_00_002.mp4", frames = 6, modifiedAtMs = 1_704_193_200_000L)
        val server = Insta360CameraServer(folder).also(closing::add)
        System.setProperty(INSTA360_PROPERTY, server.baseUrl)
        connectToWifi(app, "X4 1ABCDE.OSC")
        val service = Insta360CameraRemoteService(app)

        val videos = onCamera { service.listVideos() }

        assertEquals(listOf(second.name, first.name), videos.map { it.displayName })
        // The download URL is the base URL followed by the camera's DCIM/Camera01 path and the
        // file name.
        assertEquals("${server.baseUrl}/DCIM/Camera01/${first.name}", videos[1].downloadUrl)

        val cut = first.length() / 2
        writePartial(first, cut)
        val result = onCamera { service.prepareVideoForAnalysis(videos[1]) }

        assertArrayEquals(first.readBytes(), File(result.uri.path!!).readBytes())
        assertTrue(server.requests.toString(), "GET /DCIM/Camera01/${first.name} bytes=$cut-" in server.requests)
    }

    @Test
    fun goProDownloadRestartsAfter416AndFailsWhenTheFileIsGone() {
        val video = writeVideo("GX010003.MP4", frames = 4, modifiedAtMs = 1_700_000_000_000L)
        val server = GoProCameraServer(folder).also(closing::add)
        System.setProperty(GOPRO_PROPERTY, server.baseUrl)
        val service = GoProCameraRemoteService(app)
        // The list gave no size, and the partial copy is longer than the camera's file: 416, then
        // the whole file again.
        val item = onCamera { service.listVideos() }.single().copy(fileSizeBytes = null)
        // The planted partial file is ten bytes longer than the real file, so resuming from its
        // length asks for a range past the end.
        File(cacheDir.apply { mkdirs() }, "analysis_${video.name}.partial").writeBytes(ByteArray(video.length().toInt() + 10))

        val result = onCamera { service.prepareVideoForAnalysis(item) }

        assertArrayEquals(video.readBytes(), File(result.uri.path!!).readBytes())
        // drop(1) skips the listing request. Expected are the resume from length + 10, then a full
        // request with no range.
        assertEquals(
            listOf("GET /videos/DCIM/100GOPRO/${video.name} bytes=${video.length() + 10}-", "GET /videos/DCIM/100GOPRO/${video.name}"),
            server.requests.drop(1),
        )

        video.delete()
        try {
            // The renamed item points at a file the server does not have, and the service reports
            // a failed download.
            onCamera { service.prepareVideoForAnalysis(item.copy(displayName = "GX010009.MP4")) }
            fail("a vanished file must fail")
        } catch (error: CameraRemoteAccessException) {
            assertEquals(CameraRemoteFailureReason.DOWNLOAD_FAILED, error.reason)
        }
    }

    @Test
    fun listingFailuresTellAnEmptyCameraFromAnUnreachableOne() {
        val server = GoProCameraServer(folder).also(closing::add)
        System.setProperty(GOPRO_PROPERTY, server.baseUrl)
        val service = GoProCameraRemoteService(app)
        // The server is up but the folder is empty, which is told apart from an unreachable
        // camera.
        assertEquals(CameraRemoteFailureReason.MEDIA_LIST_EMPTY, listingFailure { service.listVideos() })

        server.close()
        // With the server closed, the same call reports that a connection is required.
        assertEquals(CameraRemoteFailureReason.CONNECTION_REQUIRED, listingFailure { service.listVideos() })

        // On a GoPro network the Insta360 service reports the camera as unsupported.
        System.setProperty(INSTA360_PROPERTY, server.baseUrl)
        connectToWifi(app, "GP25001234")
        try {
            onCamera { Insta360CameraRemoteService(app).listVideos() }
            fail("an unreachable camera must fail")
        } catch (error: CameraRemoteAccessException) {
            // The error names the camera on this network, GoPro, not the camera the service was
            // built for.
            assertEquals("GoPro", error.cameraDisplayName)
        }
    }

    /**
     * Returns the failure reason, or null if the call succeeds; any other exception propagates to
     * the test.
     */
    private fun listingFailure(block: suspend () -> Unit): CameraRemoteFailureReason? =
        try {
            onCamera(block)
            null
        } catch (error: CameraRemoteAccessException) {
            error.reason
        }

    /** Runs a camera call off the main thread while the main looper runs what it posts there. */
    private fun <T> onCamera(block: suspend () -> T): T {
        // The test runs on the main looper's thread, so blocking it would stall anything the
        // service posts there. The call runs on IO instead, while this loop runs the main looper
        // every 5 ms until the call completes.
        val call = CoroutineScope(Dispatchers.IO).async { block() }
        while (!call.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The call has already completed here, so await returns at once and rethrows the block's
        // exception, letting CameraRemoteAccessException reach the callers' catch blocks.
        return runBlocking { call.await() }
    }

    private fun writePartial(source: File, length: Long) {
        // copyOf truncates the file's bytes to the given length. The file name follows the same
        // partial-file pattern the test above plants by hand.
        File(cacheDir.apply { mkdirs() }, "analysis_${source.name}.partial").writeBytes(source.readBytes().copyOf(length.toInt()))
    }

    private fun writeVideo(name: String, frames: Int, modifiedAtMs: Long) = writeTestVideo(folder, name, frames, modifiedAtMs)

    private companion object {
        const val GOPRO_PROPERTY = "actionmoments.gopro.baseUrl"
        const val INSTA360_PROPERTY = "actionmoments.insta360.baseUrl"
    }
}
