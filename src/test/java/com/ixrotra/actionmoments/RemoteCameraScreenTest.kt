/*
 * Drives the camera entry of MainActivity from the source picker: permissions, the camera's video
 * grid, remote analyse, and joining a nearby secured network with password retries.
 * GoProCameraServer and Insta360CameraServer serve the files that writeVideos() puts in a temp
 * folder. Their base URLs reach the app through system properties, which tearDown clears after it
 * closes the servers. Wi-Fi is set up through Robolectric shadows: the current network, scan
 * results and granted permissions are seeded, and the app's network requests are answered through
 * the callbacks it registers with ConnectivityManager. waitFor advances the main looper 250 ms on
 * each check, because the scans and timeouts are posted work.
 */
package com.ixrotra.actionmoments

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.camera.connectToWifi
import com.ixrotra.actionmoments.camera.writeTestVideo
import com.ixrotra.actionmoments.stubs.GoProCameraServer
import com.ixrotra.actionmoments.stubs.Insta360CameraServer
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

/** Through MainActivity: the camera entry, the camera's videos, remote analyse, the password and permission paths. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RemoteCameraScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A new temp folder for each test instance, deleted in tearDown.
     */
    private val folder = Files.createTempDirectory("camera").toFile()
    private val servers = mutableListOf<Closeable>()
    /**
     * The exact list, in this order, that the permission request is compared against and that the
     * grants use.
     */
    private val wifiPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.NEARBY_WIFI_DEVICES,
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
    )
    /**
     * Callbacks already answered, so each answerNextWifiRequest call handles only requests made
     * after the previous one.
     */
    private val answeredWifiRequests = mutableSetOf<ConnectivityManager.NetworkCallback>()

    @After
    fun tearDown() {
        servers.forEach(Closeable::close)
        // Cleared so a base URL set by one test does not carry into the next.
        System.clearProperty("actionmoments.gopro.baseUrl")
        System.clearProperty("actionmoments.insta360.baseUrl")
        folder.deleteRecursively()
    }

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    /** Waits while the main looper's clock runs on, as the camera's scans and timeouts need. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000) {
        // Moves the looper's clock so delayed tasks fire; the 30 s limit of waitUntil is wall
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        condition()
    }

    /**
     * Substring match, so a format string that embeds the value still counts.
     */
    private fun shown(value: String) = rule.onAllNodes(hasText(value, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** The camera entry as the user reaches it: the picker's external button, then the camera option. */
    private fun openCameraEntry() {
        rule.onNodeWithText(text(R.string.source_external_horizontal)).performClick()
        rule.onNodeWithText(text(R.string.external_source_camera_title)).performClick()
    }

    /** The select boxes of the video grid's tiles. */
    private fun tiles() = rule.onAllNodes(
        hasAnyAncestor(hasScrollToIndexAction()) and SemanticsMatcher("select box") { node ->
            SemanticsActions.OnClick in node.config && node.size.width == with(rule.density) { 34.dp.roundToPx() }
        },
    )

    private fun writeVideos() {
        // The two files differ in frame count, so their lengths differ, and the second has the
        // later modified time.
        writeTestVideo(folder, "VID_0001.MP4", frames = 4, modifiedAtMs = 1_700_000_000_000L)
        writeTestVideo(folder, "VID_0002.MP4", frames = 6, modifiedAtMs = 1_700_000_600_000L)
    }

    /** Answers the app's next request to join a Wi-Fi network, as the system would. */
    private fun answerNextWifiRequest(answer: (ConnectivityManager.NetworkCallback) -> Unit) {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Waits for a registered callback that has not been answered yet.
        waitFor { (connectivity.networkCallbacks - answeredWifiRequests).isNotEmpty() }
        (connectivity.networkCallbacks - answeredWifiRequests).forEach {
            // Recorded before answering, so a later call skips this callback.
            answeredWifiRequests += it
            answer(it)
        }
    }

    @Test
    fun withoutTheWifiPermissionsTheEntryAsksForThemThenListsTheGoProVideosAndRemoteAnalyseDownloadsOne() {
        writeVideos()
        val gopro = GoProCameraServer(folder).also(servers::add)
        // Set before the entry opens, so the app reads this server's URL.
        System.setProperty("actionmoments.gopro.baseUrl", gopro.baseUrl)
        connectToWifi(app, "GP25001234")

        openCameraEntry()
        // The request the entry made when opened without the permissions; its list must equal
        // wifiPermissions.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(wifiPermissions.toList(), request.requestedPermissions.toList())
        // Granted in the shadow before the result is delivered, so permission checks after the
        // callback agree with it.
        shadowOf(app).grantPermissions(*wifiPermissions)
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
        }

        // One tile for each of the two files.
        waitFor { tiles().fetchSemanticsNodes().size == 2 }
        // The test expects the first tile to be the later-modified VID_0002, which is checked by
        // size below.
        tiles()[0].performClick()
        rule.onNodeWithText(text(R.string.camera_action_remote_analyze)).performClick()

        // The newest video goes to analysis, which downloads it from the camera into its cache.
        val newest = File(folder, "VID_0002.MP4").length()
        val cache = File(app.cacheDir, "analysis-video-cache")
        // The download is identified by a file in the cache whose length equals that of the newest
        // video.
        waitFor { cache.walk().any { it.isFile && it.length() == newest } }
        // The remote-analyse action is no longer shown once the download has started.
        assertEquals(false, shown(text(R.string.camera_action_remote_analyze)))
    }

    @Test
    fun deniedWifiPermissionsLeaveTheDialogSayingSo() {
        // No grants, server or videos: only the denied path is exercised.
        openCameraEntry()
        val request = shadowOf(rule.activity).lastRequestedPermission
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
            )
        }
        // The dialog stays open and shows the permissions message.
        waitFor { shown(text(R.string.camera_session_need_permissions)) }
    }

    @Test
    fun anInsta360NearbyIsJoinedFromTheDialogAndAWrongPasswordBringsThePasswordDialogBack() {
        writeVideos()
        val insta360 = Insta360CameraServer(folder).also(servers::add)
        System.setProperty("actionmoments.insta360.baseUrl", insta360.baseUrl)
        // Granted up front, so the entry skips the permission request.
        shadowOf(app).grantPermissions(*wifiPermissions)
        connectToWifi(app, "HomeWifi")
        // One nearby WPA2-PSK network, which needs a password to join.
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(
            listOf(
                ScanResult().apply {
                    // The SSID field is deprecated but is still what ScanResult exposes for this.
                    @Suppress("DEPRECATION")
                    SSID = "X4 1ABCDE.OSC"
                    BSSID = "02:00:00:00:00:01"
                    capabilities = "[WPA2-PSK-CCMP][ESS]"
                },
            ),
        )

        openCameraEntry()
        waitFor { shown("X4 1ABCDE.OSC") }
        rule.onNode(hasText("X4 1ABCDE.OSC", substring = true)).performClick()
        // The camera's default password is tried first; the camera turns it down.
        answerNextWifiRequest { it.onUnavailable() }
        // The rejection text is embedded as an argument in both failure messages below.
        val rejected = text(R.string.camera_session_temp_rejected)
        waitFor { shown(text(R.string.camera_session_pwd_default_failed, "Insta360", rejected)) }

        // The field is cleared first, so the typed text replaces whatever it held.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("wrong-pass")
        rule.onNodeWithText(text(R.string.camera_pwd_confirm)).performClick()
        answerNextWifiRequest { it.onUnavailable() }
        waitFor { shown(text(R.string.camera_session_pwd_failed, "Insta360", rejected)) }
        // After a typed password fails, the password field stays available for another try.
        rule.onNode(hasSetTextAction()).assertExists()

        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("right-pass")
        rule.onNodeWithText(text(R.string.camera_pwd_confirm)).performClick()
        // The phone is switched to the camera's network before onAvailable, so the app sees that
        // network once the request succeeds.
        answerNextWifiRequest {
            connectToWifi(app, "X4 1ABCDE.OSC")
            it.onAvailable(ShadowNetwork.newInstance(7))
        }
        // Success shows the camera's two videos in the grid.
        waitFor { tiles().fetchSemanticsNodes().size == 2 }
    }
}
