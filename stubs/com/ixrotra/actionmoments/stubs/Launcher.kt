/*
 * Stand-in for the phone's launcher and the person using it: it starts ActionMomentsApp and
 * MainActivity under Robolectric (the app's host here), runs the steps given on the command line
 * and prints the texts on screen after each one. Run it with ./start (see README).
 *
 * Options:  --video FILE   hand FILE to the app as an ANALYZE intent
 *           --shot FILE    write a PNG screenshot after the last step
 * Steps:    click:TEXT     click the first node showing TEXT
 *           wait:N         wait N seconds
 *           back           press back
 */
package com.ixrotra.actionmoments.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.ixrotra.actionmoments.BuildConfig
import com.ixrotra.actionmoments.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.internal.TextListener
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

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
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = [ShadowJcodecMediaMetadataRetriever::class, ShadowJcodecMediaExtractor::class])
class LauncherSession {
    private val args = System.getProperty(Launcher.ARGS_PROPERTY).orEmpty().split('\n').filter { it.isNotBlank() }
    private val options = args.zipWithNext().filter { it.first.startsWith("--") }.toMap()
    private val steps = args.filterIndexed { i, a -> !a.startsWith("--") && (i == 0 || !args[i - 1].startsWith("--")) }

    @get:Rule
    val rule = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(startIntent())) { r ->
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
                step.startsWith("click:") -> rule.onAllNodesWithText(step.removePrefix("click:"), substring = true)[0].performClick()
                step.startsWith("wait:") -> repeat((step.removePrefix("wait:").toDouble() * 10).toInt()) {
                    Thread.sleep(100)
                    rule.waitForIdle()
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

    private fun printScreen(step: String) {
        println("== after $step")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
    }

    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) }
        texts.filter { it.isNotBlank() }.forEach { println("  $it") }
        node.children.forEach { printTexts(it) }
    }
}
