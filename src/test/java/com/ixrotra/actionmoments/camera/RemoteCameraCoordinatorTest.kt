/*
 * Exercises the decisions RemoteCameraCoordinator makes on each browser tick, and the helpers that
 * handle a camera found over Bluetooth. A real brand router is built with GoPro and Insta360
 * adapters that share one knowledge store. Each tick is given a hand-made scan summary and an
 * empty or pre-filled coordinator state, so no Wi-Fi or Bluetooth is involved. The Bluetooth test
 * fills the state's caches for one device by hand and then moves the clock to cross the hotspot
 * wait.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The discovery decisions of each browser tick: load a connected camera, or list the ones nearby. */
@RunWith(RobolectricTestRunner::class)
class RemoteCameraCoordinatorTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val knowledgeStore = CameraConnectionKnowledgeStore(app)
    /**
     * The router and the coordinator share the same knowledge store instance as the test.
     */
    private val router = RemoteCameraBrandRouter(
        app,
        knowledgeStore,
        listOf(
            GoProRemoteCameraMediaAdapter(GoProCameraRemoteService(app)),
            Insta360RemoteCameraMediaAdapter(Insta360CameraRemoteService(app)),
        ),
    )
    private val coordinator = RemoteCameraCoordinator(app, knowledgeStore, router, emptyMap())

    /**
     * Covers one tick's possible outcomes: load the camera you are connected to, show a discovery
     * message instead, list nearby cameras, or show the disconnected checklist.
     */
    @Test
    fun aTickLoadsTheConnectedCameraOrListsAtMostThreeNearby() {
        val onGoPro = CameraWifiScanSummary(currentKind = CameraWifiKind.DIRECT_SUPPORTED, currentSsid = "GP25001234")
        // Being on a direct-supported camera's Wi-Fi produces a load request carrying the SSID,
        // the brand name taken from that SSID, false, and the kind.
        val load = coordinator.buildBrowserTickResult(onGoPro, RemoteCameraCoordinatorState())
        assertEquals(RemoteCameraVideoLoadRequest("GP25001234", "GoPro", false, CameraWifiKind.DIRECT_SUPPORTED), load.loadVideosRequest)
        assertEquals(RemoteCameraConnectionState.CONNECTED, load.dialogState.connectionState)

        // preferDiscoveryList keeps the dialog on the list and explains that the phone is already
        // on the camera's network.
        val rescan = coordinator.buildBrowserTickResult(onGoPro, RemoteCameraCoordinatorState(), preferDiscoveryList = true)
        assertNull(rescan.loadVideosRequest)
        assertEquals("You are on the Wi-Fi of GoPro. Stay connected to see its videos.", rescan.dialogState.message)

        // Four targets, each with an SSID that is its display name followed by "0000".
        val targets = listOf("GP1", "GP2", "X4 A.OSC", "X4 B.OSC").map { NearbyCameraTarget(ssid = "${it}0000", cameraDisplayName = it) }
        val atHome = CameraWifiScanSummary(currentSsid = "HomeWifi", nearbyWifiCount = 6, nearbyCameraTargets = targets)
        val listed = coordinator.buildBrowserTickResult(atHome, RemoteCameraCoordinatorState())
        assertNull(listed.loadVideosRequest)
        assertEquals(RemoteCameraConnectionState.CONNECTABLE, listed.dialogState.connectionState)
        // Only the first three targets are offered, in the order they were given.
        assertEquals(listOf("GP10000", "GP20000", "X4 A.OSC0000"), listed.dialogState.connectableCameras.map { it.ssid })
        // No connection has been recorded in this test, and the remembered SSID comes out as the
        // first listed target.
        assertEquals("GP10000", listed.dialogState.rememberedCameraSsid)
        assertEquals(6, listed.dialogState.nearbyWifiCount)

        // With no camera targets the state is DISCONNECTED and the connection checklist is shown.
        val nothing = coordinator.buildBrowserTickResult(CameraWifiScanSummary(currentSsid = "HomeWifi"), RemoteCameraCoordinatorState())
        assertEquals(RemoteCameraConnectionState.DISCONNECTED, nothing.dialogState.connectionState)
        assertTrue(nothing.dialogState.showConnectionChecklist)
    }

    @Test
    fun aBluetoothCameraWaitsTwentySecondsForItsHotspotAndIsPromptedWithItsOscName() {
        val device = RemoteCameraBleDevice(name = "X4 ABCDEF", address = "AA:BB")
        // The state describes a device found by the Insta360 Bluetooth probe, an access result
        // giving its hotspot SSID, and a wait for its Wi-Fi that began at 1,000 ms.
        val state = RemoteCameraCoordinatorState(
            cachedBleDevicesByMode = mapOf(RemoteCameraConnectMode.INSTA360_BLE_PROBE to listOf(device)),
            cachedBleAccessResultsByMode = mapOf(
                RemoteCameraConnectMode.INSTA360_BLE_PROBE to mapOf("AA:BB" to RemoteCameraBleAccessResult("X4", ssid = "X4 ABCDEF")),
            ),
            bleWaitingWifiSinceByMode = mapOf(RemoteCameraConnectMode.INSTA360_BLE_PROBE to mapOf("AA:BB" to 1_000L)),
        )
        fun availability(summary: CameraWifiScanSummary, now: Long) =
            buildWaitingBleOptions(app, summary, state, now).map { it.availability }

        // The wait lasts 20,000 ms: at 20,999 ms it is 19,999 ms old and still waiting, and at
        // 21,000 ms it has timed out.
        assertEquals(listOf(RemoteCameraOptionAvailability.WAITING_WIFI), availability(CameraWifiScanSummary(), 20_999L))
        assertEquals(listOf(RemoteCameraOptionAvailability.WIFI_TIMEOUT), availability(CameraWifiScanSummary(), 21_000L))
        // Once the hotspot SSID appears nearby, matched regardless of case, no waiting option is
        // left even after the timeout.
        assertEquals(emptyList<RemoteCameraOptionAvailability>(), availability(CameraWifiScanSummary(nearbySsids = listOf("x4 abcdef")), 21_000L))

        // Insta360 prompts trim the name and try the ".OSC" form before the bare name. A name that
        // already ends in ".osc" in any case is tried only as given, and GoPro names are passed
        // through unchanged.
        assertEquals(listOf("X4 ABCDEF.OSC", "X4 ABCDEF"), buildRemoteCameraPromptSsids(RemoteCameraConnectMode.INSTA360_BLE_PROBE, " X4 ABCDEF "))
        assertEquals(listOf("X4 ABCDEF.osc"), buildRemoteCameraPromptSsids(RemoteCameraConnectMode.INSTA360_BLE_PROBE, "X4 ABCDEF.osc"))
        assertEquals(listOf("GP25001234"), buildRemoteCameraPromptSsids(RemoteCameraConnectMode.GOPRO_BLE_WAKE, "GP25001234"))
    }
}
