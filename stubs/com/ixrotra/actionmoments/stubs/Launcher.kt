/*
 * Stand-in for the phone's launcher and the person using it: it starts ActionMomentsApp and
 * MainActivity under Robolectric (the app's host here), runs the steps given on the command line
 * and prints the texts on screen after each one, with where the video on screen is, each toast shown
 * and each activity the app asked the phone to start since the last step. Run it with ./start (see README).
 *
 * Options:  --video FILE   hand FILE to the app as an ANALYZE intent
 *           --library DIR  DIR's videos are the phone's video library, its permission granted
 *           --usb DIR      DIR is a USB drive, its folder already granted to the app
 *           --gopro DIR    a GoPro serving DIR's videos is the phone's Wi-Fi
 *           --insta360 DIR the same with an Insta360
 *           --ingest DIR   the diagnostics ingest server stores uploads in DIR
 *           --shot FILE    write a PNG screenshot after the last step
 * Steps:    click:TEXT     click the first node showing TEXT
 *           wait:N         wait N seconds
 *           desc:TEXT      click the first node described as TEXT (an icon button)
 *           select:N       tick the N-th video of a video list (its corner select box)
 *           play:N         tap the N-th clip row's play button
 *           tap            tap the middle of the video panel (the video, or the play/pause button showing there)
 *           grant          allow the app's last permission request
 *           back           press back
 */
package com.ixrotra.actionmoments.stubs

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.ixrotra.actionmoments.BuildConfig
import com.ixrotra.actionmoments.MainActivity
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.media.UsbSafAccess
import com.ixrotra.actionmoments.media.requiredPhoneVideoPermissions
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.internal.TextListener
import org.junit.rules.ExternalResource
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

object Launcher {
    @JvmStatic
    fun main(args: Array<String>) {
        // Robolectric loads the session in its own class loader: the arguments go by system property.
        if (args.isNotEmpty()) System.setProperty(ARGS_PROPERTY, args.joinToString("\n"))
        val result = JUnitCore().apply { addListener(TextListener(System.out)) }.run(LauncherSession::class.java)
        // Robolectric and Compose leave threads running; without exit the JVM never ends.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    const val ARGS_PROPERTY = "launcher.args"
    val CLIP_TIME = Regex("\\d\\d:\\d\\d - \\d\\d:\\d\\d")
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = [ShadowJcodecMediaMetadataRetriever::class, ShadowJcodecMediaExtractor::class, ShadowMp4MediaMuxer::class])
class LauncherSession {
    private val args = System.getProperty(Launcher.ARGS_PROPERTY).orEmpty().split('\n').filter { it.isNotBlank() }
    private val options = args.zipWithNext().filter { it.first.startsWith("--") }.toMap()
    private val steps = args.filterIndexed { i, a -> !a.startsWith("--") && (i == 0 || !args[i - 1].startsWith("--")) }

    /** The phone's part: the stand-ins the options ask for, before the app starts. */
    @get:Rule(order = 0)
    val phone = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            PassThroughVideoDecoders.install()
            // Without a library folder the phone's library is an empty one.
            val library = options["--library"]?.let { File(it).absoluteFile } ?: Files.createTempDirectory("library").toFile()
            MediaStoreStandIn.install(library)
            if ("--library" in options) shadowOf(app).grantPermissions(*requiredPhoneVideoPermissions())
            options["--gopro"]?.let { folder ->
                val server = GoProCameraServer(File(folder).absoluteFile)
                System.setProperty("actionmoments.gopro.baseUrl", server.baseUrl)
                joinCameraWifi(app, "GP25001234")
            }
            options["--insta360"]?.let { folder ->
                val server = Insta360CameraServer(File(folder).absoluteFile)
                System.setProperty("actionmoments.insta360.baseUrl", server.baseUrl)
                joinCameraWifi(app, "X4 1ABCDE.OSC")
            }
            options["--ingest"]?.let { folder ->
                System.setProperty("actionmoments.diagnostics.ingestUrl", DiagnosticsIngestServer(File(folder).absoluteFile).url)
            }
            options["--usb"]?.let { folder ->
                UsbSafAccess.persistUsbTreeUri(app, UsbDriveStandIn.install(File(folder).absoluteFile).treeUri)
                shadowOf(app).grantPermissions(*requiredPhoneVideoPermissions())
            }
        }
    }

    /** The phone is on the camera's Wi-Fi. */
    private fun joinCameraWifi(app: Application, ssid: String) {
        val info: WifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }

    @get:Rule(order = 1)
    val rule = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(startIntent()), effectContext = Dispatchers.Main) { r ->
        var activity: MainActivity? = null
        r.scenario.onActivity { activity = it }
        activity!!
    }

    private fun startIntent(): Intent {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val video = options["--video"] ?: return Intent(context, MainActivity::class.java)
        return Intent(BuildConfig.ANALYZE_ACTION, Uri.fromFile(File(video).absoluteFile), context, MainActivity::class.java)
    }

    @Test
    fun run() {
        printScreen("start")
        for (step in steps) {
            when {
                step.startsWith("click:") -> rule.onAllNodesWithText(step.removePrefix("click:"), substring = true)[0].apply {
                    // A node below the fold is scrolled into view first, as a person would.
                    runCatching { performScrollTo() }
                }.performClick()
                step.startsWith("desc:") -> rule.onAllNodesWithContentDescription(step.removePrefix("desc:"), substring = true)[0].performClick()
                step.startsWith("wait:") -> repeat((step.removePrefix("wait:").toDouble() * 10).toInt()) {
                    Thread.sleep(100)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    rule.waitForIdle()
                }
                step.startsWith("select:") -> clickRound(34, step.removePrefix("select:").toInt())
                step.startsWith("play:") -> {
                    val label = rule.onAllNodes(SemanticsMatcher("clip time") { n ->
                        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Launcher.CLIP_TIME.matches(it.text) }
                    })[step.removePrefix("play:").toInt() - 1]
                    runCatching { label.performScrollTo() }
                    clickRound(42, step.removePrefix("play:").toInt())
                }
                step == "grant" -> {
                    val request = shadowOf(rule.activity).lastRequestedPermission
                    shadowOf(rule.activity.application).grantPermissions(*request.requestedPermissions)
                    rule.runOnUiThread {
                        rule.activity.onRequestPermissionsResult(
                            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size),
                        )
                    }
                }
                step == "tap" -> {
                    // The middle of the video panel, where the player view shows the video.
                    val view = rule.activity.findViewById<PlayerView>(R.id.preview_player_view) ?: error("no video on screen")
                    val at = IntArray(2).also { view.getLocationInWindow(it) }
                    val root = IntArray(2).also { rule.activity.findViewById<View>(android.R.id.content)!!.getLocationInWindow(it) }
                    rule.onAllNodes(isRoot())[0].performTouchInput {
                        click(Offset(at[0] - root[0] + view.width / 2f, at[1] - root[1] + view.height / 2f))
                    }
                }
                step == "back" -> rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                else -> error("unknown step $step")
            }
            rule.waitForIdle()
            printScreen(step)
        }
        options["--shot"]?.let { path ->
            val view = rule.activity.findViewById<View>(android.R.id.content)!!
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot ${bitmap.width}x${bitmap.height} -> $path")
        }
    }

    /** Clicks the N-th round button of the given size in dp (a select box, a clip's play button). */
    private fun clickRound(sizeDp: Int, n: Int) {
        val px = with(rule.density) { sizeDp.dp.roundToPx() }
        rule.onAllNodes(SemanticsMatcher("$sizeDp dp button") { it.config.contains(SemanticsActions.OnClick) && it.size.width == px })[n - 1]
            .performClick()
    }

    private fun printScreen(step: String) {
        println("== after $step")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
        // What a person sees move in the picture: the player view's position.
        rule.runOnUiThread { playerViews(rule.activity.window.decorView) }.mapNotNull { it.player }.forEach { player ->
            println("  [video at %.1f s of %.1f s, %s]".format(
                player.currentPosition / 1000.0, player.duration.coerceAtLeast(0) / 1000.0, if (player.isPlaying) "playing" else "paused",
            ))
        }
        // What pops up or opens elsewhere: the toasts shown and the activities asked for since the last step.
        val app = shadowOf(rule.activity.application)
        app.shownToasts.drop(toastsShown).forEach { println("  [toast: ${ReflectionHelpers.getField<String>(shadowOf(it), "text")}]") }
        toastsShown = app.shownToasts.size
        generateSequence { app.nextStartedActivity }.forEach { println("  [starts activity: ${it.action} ${it.data} ${it.type}]") }
    }

    private var toastsShown = 0

    private fun playerViews(view: View): List<PlayerView> = when (view) {
        is PlayerView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { playerViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) }
        texts.filter { it.isNotBlank() }.forEach { println("  $it") }
        node.children.forEach { printTexts(it) }
    }
}
