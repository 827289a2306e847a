/*
 * Checks the rules that decide which Wi-Fi networks belong to cameras and how a camera's HTML file
 * listing becomes a list of videos, running under Robolectric. The SSID classifier sorts a name
 * into direct-supported, export-only or no camera. The scan reads the shadowed WifiManager's
 * current connection and scan results, together with a connection recorded in
 * CameraConnectionKnowledgeStore, and folds them into one summary. The directory parser turns
 * index rows into download entries. The only thing the tests share is the application context, and
 * the store entry written in the scan test is read back through the scan.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/** The rules the camera connection rests on: which Wi-Fi is a camera, and how a camera lists its files. */
@RunWith(RobolectricTestRunner::class)
class CameraWifiRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun cameraNetworksAreRecognizedByName() {
        // A name wrapped in double quotes is still classified as a camera, and so are names ending
        // in ".OSC" that follow a camera pattern.
        val direct = listOf("GoPro 1234", "HERO12 Black", "GP25001234", "\"Insta360 X4\"", "X4 1ABCDE.OSC", "ONE RS 2.OSC")
        direct.forEach { assertEquals(it, CameraWifiKind.DIRECT_SUPPORTED, SupportedCameraWifiDetector.classifySsid(it)) }
        listOf("OsmoAction4-12", "DJI-Action").forEach {
            assertEquals(it, CameraWifiKind.UNSUPPORTED_EXPORT_ONLY, SupportedCameraWifiDetector.classifySsid(it))
        }
        // None of these yields a kind: a "GP" prefix with too few or non-digit characters, an
        // ".OSC" suffix on a non-camera name, the placeholder SSID and a blank name.
        listOf("HomeWifi", "GP12", "GPabcdef", "Cafe.OSC", "<unknown ssid>", "  ").forEach {
            assertNull(it, SupportedCameraWifiDetector.classifySsid(it))
        }
        // The optional set of extra names makes an otherwise unknown SSID direct-supported, and it
        // matches here despite the different letter case.
        assertEquals(CameraWifiKind.DIRECT_SUPPORTED, SupportedCameraWifiDetector.classifySsid("djicam", setOf("DJICAM")))
        assertEquals("GoPro", SupportedCameraWifiDetector.cameraDisplayName("GP25001234"))
        assertEquals("Insta360", SupportedCameraWifiDetector.cameraDisplayName("X4 1ABCDE.OSC"))
        // A remembered name takes precedence over the brand name worked out from the SSID.
        assertEquals("My cam", SupportedCameraWifiDetector.cameraDisplayName("GP25001234", rememberedName = "My cam"))
    }

    @Test
    fun scanSummarizesTheCurrentNetworkAndTheCamerasNearby() {
        // Recording a successful connection first gives the scan a remembered camera to report.
        CameraConnectionKnowledgeStore(app).recordSuccessfulConnection("X4 1ABCDE.OSC", "Insta360", "http://camera/DCIM/")
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        val info: WifiInfo = ShadowWifiInfo.newInstance()
        // Joining a DJI network makes the current network export-only even though direct cameras
        // are nearby.
        shadowOf(info).setSSID("OsmoAction4-12")
        wifi.setConnectionInfo(info)
        // There are five rows, and the Insta360 SSID appears twice in different case, first in
        // lower case.
        wifi.setScanResults(
            listOf(
                scanResult("HomeWifi", "[WPA2-PSK-CCMP][ESS]"),
                scanResult("GP25001234", "[WPA2-PSK-CCMP][ESS]"),
                scanResult("x4 1abcde.osc", "[ESS]"),
                scanResult("X4 1ABCDE.OSC", "[ESS]"),
                scanResult("DJI-Action", "[WPA2-PSK-CCMP][ESS]"),
            ),
        )

        val summary = SupportedCameraWifiDetector.scan(app)

        assertEquals(CameraWifiKind.UNSUPPORTED_EXPORT_ONLY, summary.currentKind)
        assertEquals(true, summary.hasUnsupportedCameraWifi)
        // Every scan row is counted, including the non-camera row and the duplicate.
        assertEquals(5, summary.nearbyWifiCount)
        // Only direct cameras become targets, once per case-insensitive name, and in the spelling
        // of their first row. isSecure follows the capabilities: the WPA2 row is secure and the
        // "[ESS]"-only row is not.
        assertEquals(listOf("GP25001234" to true, "x4 1abcde.osc" to false), summary.nearbyCameraTargets.map { it.ssid to it.isSecure })
        assertEquals(listOf("GoPro", "Insta360"), summary.nearbyCameraTargets.map { it.cameraDisplayName })
        // The remembered SSID was stored in upper case but is reported in the spelling seen in the
        // scan.
        assertEquals("x4 1abcde.osc", summary.rememberedCameraSsid)
        assertEquals("GP25001234", summary.firstDetectedDirectSsid)
        assertEquals("DJI-Action", summary.firstDetectedExportSsid)
    }

    @Test
    fun directoryIndexRowsBecomeVideosNewestFirst() {
        // The rows are a parent link, two dated videos with unit sizes, a video with an unparsable
        // date and a bare byte count, and a JPEG.
        val html = """
            <tr><td><a href="../">Parent</a></td><td>-</td><td>-</td></tr>
            <tr><td><a href="/DCIM/Camera01/VID_1.mp4">VID_1.mp4</a></td><td>01-Jan-2024 12:00</td><td name=1234 align="right">12.5M</td></tr>
            <tr><td><a href="/DCIM/Camera01/VID_2.MP4">VID_2.MP4</a></td><td>02-Jan-2024 08:30</td><td align="right">1.5G</td></tr>
            <tr><td><a href="/DCIM/Camera01/VID_3.mp4">VID_3.mp4</a></td><td>yesterday</td><td>2048</td></tr>
            <tr><td><a href="/DCIM/Camera01/IMG_4.jpg">IMG_4.jpg</a></td><td>03-Jan-2024 08:30</td><td>1K</td></tr>
        """.trimIndent()

        val entries = Insta360CameraRemoteService.parseDirectoryIndex(html, "http://127.0.0.1:9/DCIM/Camera01/")

        // Rows are ordered newest first by parsed date, and an undated row goes last. The parent
        // link and the image are dropped, and ".MP4" is accepted in any case.
        assertEquals(listOf("VID_2.MP4", "VID_1.mp4", "VID_3.mp4"), entries.map { it.displayName })
        // Under /DCIM/ the href's absolute path is joined onto the listing's host and port.
        assertEquals("http://127.0.0.1:9/DCIM/Camera01/VID_1.mp4", entries[1].downloadUrl)
        // Units are binary: 1.5G is 1.5 × 1024³ = 1,610,612,736 and 12.5M is 12.5 × 1,048,576 =
        // 13,107,200. A bare "2048" with no unit gives null.
        assertEquals(listOf(1_610_612_736L, 13_107_200L, null), entries.map { it.fileSizeBytes })
        assertEquals("yesterday", entries[2].capturedAtLabel)
        assertNull(entries[2].capturedAtEpochMs)

        // Outside /DCIM/ only the file name is joined onto the listed directory.
        val outside = Insta360CameraRemoteService.parseDirectoryIndex(html, "http://127.0.0.1:9/media/")
        assertEquals("http://127.0.0.1:9/media/VID_1.mp4", outside[1].downloadUrl)
    }

    /**
     * Builds a ScanResult through its public fields. The two case variants of the Insta360 name
     * have the same length and so the same BSSID.
     */
    private fun scanResult(ssid: String, capabilities: String) = ScanResult().apply {
        @Suppress("DEPRECATION")
        SSID = ssid
        BSSID = "02:00:00:00:00:0" + (ssid.length % 10)
        this.capabilities = capabilities
        timestamp = 0L
    }
}
