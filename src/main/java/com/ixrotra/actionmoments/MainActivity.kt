package com.ixrotra.actionmoments

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.core.content.IntentCompat
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AppScheme
import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason
import com.ixrotra.actionmoments.ui.SamplingMode
import com.ixrotra.actionmoments.util.AppLanguageManager

/**
 * Private top-level constants, visible only within this file; CACHE_PROGRESS_SHARE and
 * SUSPICIOUS_LRV_SIZE_RATIO are fractions of one.
 */
private const val CHECKPOINT_SNAPSHOT_TRANSITION_MS = 1_400
private const val SQUARE_TEST_VIRTUAL_CANVAS_PX = 2400f
private const val SUSPICIOUS_LRV_SIZE_RATIO = 0.95f
private const val CACHE_PREVIEW_CAPTURE_INTERVAL_MS = 3_000L
private const val CACHE_PROGRESS_SHARE = 0.6f
private const val ANALYSIS_UI_DEBOUNCE_MS = 350L
private const val SUPPORT_SITE_URL = "https://helpdesk.example/support"

/**
 * The one activity: it applies the app language, reads an ANALYZE launch request from its intent
 * and shows [AppScreen] in the app's theme.
 */
class MainActivity : ComponentActivity() {
    private val session: MainSessionViewModel by viewModels()
    private var launchRequest by mutableStateOf<LaunchAnalysisRequest?>(null)

    /** A video handed in by another app, with the analysis choices it asks for. */
    data class LaunchAnalysisRequest(
        val videoUri: Uri?,
        val videoName: String?,
        val autoStart: Boolean,
        val analysisDepth: AnalysisDepth?,
        val samplingMode: SamplingMode?,
        val template: PreferenceTemplateEngine.Template?,
    )

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguageManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        requestedOrientation = if (prefs.getBoolean(KEY_ALLOW_LAYOUT_FOLLOW_DEVICE_ROTATION, BuildConfig.DEBUG)) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        launchRequest = readLaunchRequest(intent)
        setContent {
            MaterialTheme(colorScheme = AppScheme) {
                AppScreen(launchRequest)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readLaunchRequest(intent)?.let { launchRequest = it }
    }

    /** Only an ANALYZE intent makes a request; the video comes as the intent's data or stream. */
    private fun readLaunchRequest(intent: Intent?): LaunchAnalysisRequest? {
        if (intent?.action != BuildConfig.ANALYZE_ACTION) return null
        return LaunchAnalysisRequest(
            videoUri = intent.data ?: IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java),
            videoName = intent.getStringExtra(EXTRA_VIDEO_NAME),
            autoStart = intent.getBooleanExtra(EXTRA_AUTO_START, true),
            analysisDepth = intent.getStringExtra(EXTRA_ANALYSIS_DEPTH)?.let { AnalysisDepth.fromStoredValue(it) },
            samplingMode = intent.getStringExtra(EXTRA_SAMPLING_MODE)?.let { name -> SamplingMode.entries.firstOrNull { it.name == name } },
            template = intent.getStringExtra(EXTRA_TEMPLATE)?.let { name -> PreferenceTemplateEngine.Template.entries.firstOrNull { it.name == name } },
        )
    }

    @Composable
    fun AppScreen(launchRequest: LaunchAnalysisRequest?) {
        val activity = this
        val prefs = remember { getSharedPreferences(PREFS_NAME, MODE_PRIVATE) }
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Text(text = stringResource(R.string.video_preview_empty))
        }
    }

    companion object {
        const val PREFS_NAME = "action_moments"
        const val KEY_ALLOW_LAYOUT_FOLLOW_DEVICE_ROTATION = "allow_layout_follow_device_rotation"
        const val KEY_FORCE_SQUARE_LAYOUT = "force_square_layout"
        const val KEY_CANDIDATE_SHORT_CLIP_OPTION = "candidate_short_clip_option"
        const val EXTRA_VIDEO_NAME = "video_name"
        const val EXTRA_AUTO_START = "auto_start"
        const val EXTRA_ANALYSIS_DEPTH = "analysis_depth"
        const val EXTRA_SAMPLING_MODE = "sampling_mode"
        const val EXTRA_TEMPLATE = "template"

        fun setMuted(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        fun isMuted(state: MutableState<Boolean>): Boolean = state.value
        fun setBasicDenoiseEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        fun isBasicDenoiseEnabled(state: MutableState<Boolean>): Boolean = state.value
        fun setClipLoop(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        fun setShowHelp(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        fun setShowSettings(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        fun setForceSquareLayout(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        fun setAllowLayoutFollowDeviceRotation(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        fun setExperiencePlanEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        fun setIncidentUploadAllowed(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        fun panoramaResetNonce(state: MutableState<Int>): Int = state.value
        fun setPanoramaResetNonce(state: MutableState<Int>, value: Int) { state.value = value }
        fun setPremiumUnlockPrompt(state: MutableState<PremiumUnlockPromptReason?>, value: PremiumUnlockPromptReason?) { state.value = value }
        fun appScreenScanRequestId(state: MutableState<Long>): Long = state.value
        fun appScreenSetScanProgress(state: MutableState<Float?>, value: Float?) { state.value = value }
        fun appScreenAnalysisSourceVideo(state: MutableState<Uri?>): Uri? = state.value
        fun appScreenSelectedTemplate(state: MutableState<PreferenceTemplateEngine.Template>): PreferenceTemplateEngine.Template = state.value
        fun appScreenVideoDurationMs(state: MutableLongState): Long = state.longValue
    }
}
