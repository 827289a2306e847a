/*
 * Hosts the app's single screen. The activity picks its orientation from a stored preference,
 * turns an ANALYZE intent into a launch request kept in Compose state, and renders AppScreen in
 * the app theme. AppScreen remembers long-lived objects: the preview player, the premium manager,
 * the remote camera session and the scan and export use cases. It takes analysis, clip and
 * timeline state from MainSessionViewModel, which outlives activity recreation. Every
 * recomposition rebuilds callback objects around those shared state holders for the workspace.
 * Keyed effects drive the launch analysis, player syncing, diagnostics upload and remote camera
 * upkeep, and overlays for settings, help, logs and dialogs are drawn last, on top.
 */
package com.ixrotra.actionmoments

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.ixrotra.actionmoments.billing.PremiumUnlockManager
import com.ixrotra.actionmoments.camera.CameraConnectionKnowledgeStore
import com.ixrotra.actionmoments.camera.CameraWifiAutoConnector
import com.ixrotra.actionmoments.camera.CameraWifiCredentialStore
import com.ixrotra.actionmoments.camera.GoProBleWifiProvisioner
import com.ixrotra.actionmoments.camera.GoProCameraRemoteService
import com.ixrotra.actionmoments.camera.GoProRemoteCameraBleAdapter
import com.ixrotra.actionmoments.camera.GoProRemoteCameraMediaAdapter
import com.ixrotra.actionmoments.camera.Insta360BleWifiProbe
import com.ixrotra.actionmoments.camera.Insta360CameraRemoteService
import com.ixrotra.actionmoments.camera.Insta360RemoteCameraBleAdapter
import com.ixrotra.actionmoments.camera.Insta360RemoteCameraMediaAdapter
import com.ixrotra.actionmoments.camera.RemoteCameraBrandRouter
import com.ixrotra.actionmoments.camera.RemoteCameraConnectMode
import com.ixrotra.actionmoments.camera.RemoteCameraCoordinator
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.media.PhoneVideoDialog
import com.ixrotra.actionmoments.media.UsbVideoDialog
import com.ixrotra.actionmoments.media.hasPhoneVideoReadAccess
import com.ixrotra.actionmoments.processing.ClipExporter
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase
import com.ixrotra.actionmoments.processing.PlaybackCache
import com.ixrotra.actionmoments.processing.PlaybackController
import com.ixrotra.actionmoments.processing.PlaybackNoiseReducer
import com.ixrotra.actionmoments.ui.AnalysisSubstage
import com.ixrotra.actionmoments.ui.CandidateWorkspaceCallbacks
import com.ixrotra.actionmoments.ui.CandidateWorkspaceFormatters
import com.ixrotra.actionmoments.ui.CandidateWorkspaceUiState
import com.ixrotra.actionmoments.ui.MainWorkspaceLayout
import com.ixrotra.actionmoments.ui.MainWorkspaceLayoutMode
import com.ixrotra.actionmoments.ui.PreviewAudioBadgeState
import com.ixrotra.actionmoments.ui.rememberMainWorkspaceLayoutMode
import com.ixrotra.actionmoments.ui.rememberWorkspaceVideoShape
import com.ixrotra.actionmoments.util.FileLog
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.IntentCompat
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AppScheme
import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason
import com.ixrotra.actionmoments.ui.SamplingMode
import com.ixrotra.actionmoments.util.AppLanguageManager
import androidx.compose.runtime.saveable.rememberSaveable
import com.ixrotra.actionmoments.processing.AssistantPendingState
import com.ixrotra.actionmoments.processing.AudioTuningStore
import com.ixrotra.actionmoments.processing.BaselineScanner
import com.ixrotra.actionmoments.processing.CandidateShortClipOption
import com.ixrotra.actionmoments.processing.MergeCandidateClipsUseCase
import com.ixrotra.actionmoments.processing.MergeOverlappingClipsUseCase
import com.ixrotra.actionmoments.processing.ScanVideoUseCase
import com.ixrotra.actionmoments.ui.AssistantLidAction
import kotlin.jvm.internal.Ref
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.ui.HelpScreen
import com.ixrotra.actionmoments.ui.LogViewerDialog
import com.ixrotra.actionmoments.ui.PremiumUnlockDialog
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import com.ixrotra.actionmoments.util.ExperiencePlanStore
import com.ixrotra.actionmoments.util.ExportWatermarkSettingsStore
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ixrotra.actionmoments.ui.CameraWifiPasswordDialog
import com.ixrotra.actionmoments.ui.RemoteCameraDialog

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
    /**
     * Obtained through viewModels(), so the same instance survives a rotation or other
     * configuration change, with its clips, timeline segments, analysis job and result cache.
     * Everything AppScreen keeps with remember is rebuilt on recreation instead.
     */
    private val session: MainSessionViewModel by viewModels()
    /**
     * Held in Compose state, so setting it from onNewIntent recomposes AppScreen and restarts the
     * launch effect keyed on it. Under the default structural equality policy, assigning a request
     * equal to the current one (same uri, name and choices) changes nothing, so an identical
     * repeated intent starts no second launch.
     */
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

    /**
     * Wrapping the base context here, before onCreate runs, makes every resource this activity
     * resolves go through the context returned by AppLanguageManager.wrap, so string lookups see
     * whatever configuration that wrapper applies.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguageManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // The preference defaults to BuildConfig.DEBUG. A debug build follows the device's
        // rotation until the setting is turned off, and a release build stays portrait until it is
        // turned on. Because the value is read in onCreate, a value stored later is picked up when
        // the activity is next created.
        requestedOrientation = if (prefs.getBoolean(KEY_ALLOW_LAYOUT_FOLLOW_DEVICE_ROTATION, BuildConfig.DEBUG)) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Read before setContent so the first composition already has the request and the launch
        // effect sees it on its very first run.
        launchRequest = readLaunchRequest(intent)
        setContent {
            MaterialTheme(colorScheme = AppScheme) {
                AppScreen(launchRequest)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent rather than the one the
        // activity was created with.
        setIntent(intent)
        // Only a non-null request replaces the current one. Any other intent delivered to the
        // running activity leaves the previous request, and with it the launch effect, untouched.
        readLaunchRequest(intent)?.let { launchRequest = it }
    }

    /** Only an ANALYZE intent makes a request; the video comes as the intent's data or stream. */
    private fun readLaunchRequest(intent: Intent?): LaunchAnalysisRequest? {
        // A null intent yields a null action through the ?. call, which can never equal the
        // ANALYZE action, so it returns null just like any other action does.
        if (intent?.action != BuildConfig.ANALYZE_ACTION) return null
        // The uri comes from the intent's data first and falls back to an EXTRA_STREAM parcelable,
        // so it stays null when neither is set. autoStart defaults to true when the extra is
        // missing. Sampling mode and template must match an enum constant's exact name, case
        // included, so an unknown or differently cased string gives null rather than an error. The
        // depth string goes through AnalysisDepth.fromStoredValue instead.
        return LaunchAnalysisRequest(
            videoUri = intent.data ?: IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java),
            videoName = intent.getStringExtra(EXTRA_VIDEO_NAME),
            autoStart = intent.getBooleanExtra(EXTRA_AUTO_START, true),
            analysisDepth = intent.getStringExtra(EXTRA_ANALYSIS_DEPTH)?.let { AnalysisDepth.fromStoredValue(it) },
            samplingMode = intent.getStringExtra(EXTRA_SAMPLING_MODE)?.let { name -> SamplingMode.entries.firstOrNull { it.name == name } },
            template = intent.getStringExtra(EXTRA_TEMPLATE)?.let { name -> PreferenceTemplateEngine.Template.entries.firstOrNull { it.name == name } },
        )
    }

    /**
     * Shows a toast unless the same message was shown within the last few seconds; the map holds
     * when each message was last shown.
     */
    fun showThrottledToast(recentToastAtMs: MutableMap<String, Long>, message: String) {
        // elapsedRealtime counts from boot and does not jump when the wall clock is changed, so a
        // clock change can neither skip nor stretch the throttle window.
        val now = SystemClock.elapsedRealtime()
        val last = recentToastAtMs[message]
        // Example with the 3_000 ms window: a message shown at 10_000 is dropped at 12_500,
        // because 2_500 is below 3_000. It is shown again at 13_000, since 3_000 is not below the
        // window.
        if (last != null && now - last < TOAST_THROTTLE_MS) return
        // The time is stored only when the toast is actually shown, so dropped repeats don't push
        // the window further out. The key is the whole message text, so two differently worded
        // messages never throttle each other.
        recentToastAtMs[message] = now
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /** The main screen: the workspace with its banner, video panel and analysis panel. */
    @Composable
    fun AppScreen(launchRequest: LaunchAnalysisRequest?) {
        // A named handle on the activity, passed to the callback and effect helpers that need a
        // Context or a MainActivity.
        val activity = this
        // The same preferences file onCreate opens, remembered so the lookup happens once per
        // composition rather than on every recomposition.
        val prefs = remember { getSharedPreferences(PREFS_NAME, MODE_PRIVATE) }
        val scope = rememberCoroutineScope()
        val recentToastAtMs = remember { mutableMapOf<String, Long>() }
        // Built once per composition of AppScreen. Every effect, callback and panel below that
        // takes a player receives this one instance.
        val player = remember { PlaybackCache.buildPlayer(activity, "main") }
        val premiumUnlockManager = remember { PremiumUnlockManager(activity) }
        // Keyed on the manager, which is remembered, so the effect starts once when AppScreen
        // enters composition and disposes when it leaves.
        DisposableEffect(premiumUnlockManager, effect = PremiumUnlockEffect(premiumUnlockManager))
        // Read fresh on each recomposition. The callback objects below are rebuilt on every
        // recomposition and receive this plain Boolean, so each one sees the unlock state of the
        // composition that created it.
        val isPremiumUnlocked = premiumUnlockManager.uiState.isUnlocked
        // The camera graph is built once; the session outlives recompositions.
        val remoteCameraSession = remember {
            val knowledgeStore = CameraConnectionKnowledgeStore(activity)
            val router = RemoteCameraBrandRouter(
                activity,
                knowledgeStore,
                listOf(
                    GoProRemoteCameraMediaAdapter(GoProCameraRemoteService(activity)),
                    Insta360RemoteCameraMediaAdapter(Insta360CameraRemoteService(activity)),
                ),
            )
            // Keyed by connect mode. The same map instance goes to both the coordinator and the
            // session, so for a given mode both reach the same adapter object and whatever state
            // it holds.
            val bleAdapters = mapOf(
                RemoteCameraConnectMode.GOPRO_BLE_WAKE to GoProRemoteCameraBleAdapter(activity, GoProBleWifiProvisioner(activity)),
                RemoteCameraConnectMode.INSTA360_BLE_PROBE to Insta360RemoteCameraBleAdapter(activity, Insta360BleWifiProbe(activity)),
            )
            // Toasts go through action objects wrapping the activity. The throttled one is handed
            // the same recentToastAtMs map that the rest of this screen passes around.
            RemoteCameraSession(
                activity,
                scope,
                CameraWifiAutoConnector(activity),
                CameraWifiCredentialStore(activity),
                knowledgeStore,
                router,
                RemoteCameraCoordinator(activity, knowledgeStore, router, bleAdapters),
                bleAdapters,
                showToast = RemoteCameraToastAction(activity),
                showThrottledToast = RemoteCameraThrottledToastAction(activity, recentToastAtMs),
            )
        }

        // Dialogs, settings and layout.
        val showSettings = remember { mutableStateOf(false) }
        // The top bar and the settings content both receive this flag together with logViewerText.
        // The dialog near the end of the screen renders logViewerText while the flag is true.
        val showLogViewer = remember { mutableStateOf(false) }
        val logViewerText = remember { mutableStateOf("") }
        // Checked once at first composition. The companion's dialog openers re-check it on every
        // open, and the permission result action also receives it.
        val hasPhoneVideoAccess = remember { mutableStateOf(hasPhoneVideoReadAccess(activity)) }
        val showPhoneVideoDialog = remember { mutableStateOf(false) }
        val showUsbVideoDialog = remember { mutableStateOf(false) }
        // Built from the stored preference. When true, it selects the SQUARE_PODIUM mode and the
        // square layout branch below, and the settings content receives this holder.
        val forceSquareLayout = remember { createForceSquareLayoutState(prefs) }
        // Whether a crash snapshot exists. It marks the top bar's diagnostics prompt, and it is
        // one key of the automatic upload effect.
        val hasCrashLog = remember { mutableStateOf(FileLog.hasCrashSnapshot()) }
        val premiumUnlockPrompt = remember { mutableStateOf<PremiumUnlockPromptReason?>(null) }

        // Preview player.
        val isMuted = remember { mutableStateOf(false) }
        // Defaults to off when the preference has never been written. The export callback, the
        // assistant callback, the player effect and the audio report all receive this same holder.
        val isBasicDenoiseEnabled = remember { mutableStateOf(prefs.getBoolean("playback_basic_denoise_enabled", false)) }
        // Assumes 16:9 until something writes the real ratio; the player effect and the video
        // panel both receive this holder. The layout mode and video shape are derived from it.
        val videoAspect = remember { mutableStateOf(16f / 9f) }
        // Mirrors whether the player is playing. The workspace UI state shows it, and it is a key
        // of the overlay auto-hide effect.
        val isPlayerPlaying = remember { mutableStateOf(false) }
        // Position and duration are shared by the analysis callbacks, the sync and position loop
        // composables and the UI state, so all of them read and write one pair of values.
        val currentPositionMs = remember { mutableLongStateOf(0L) }
        val videoDurationMs = remember { mutableLongStateOf(0L) }
        // Starts visible. overlayAutoHide and the video panel both receive this holder.
        val overlayVisible = remember { mutableStateOf(true) }
        // Only changes to this value matter. Each change restarts the overlay auto-hide effect,
        // which takes the token as a key.
        val overlayInteractionToken = remember { mutableStateOf(0) }

        // Analysis choices.
        val analysisDepth = remember { mutableStateOf(AnalysisDepth.fromStoredValue(prefs.getString("analysis_depth", null))) }
        // Matches the stored name exactly. A missing preference, or a name that no constant has,
        // falls back to NEUTRAL.
        val selectedTemplate = remember {
            mutableStateOf(
                PreferenceTemplateEngine.Template.entries.firstOrNull { it.name == prefs.getString("selected_template", null) }
                    ?: PreferenceTemplateEngine.Template.NEUTRAL
            )
        }
        // Kept in the screen rather than in the ViewModel, unlike analysisStage, so it starts
        // again from null after the activity is recreated.
        val analysisSubstage = remember { mutableStateOf<AnalysisSubstage?>(null) }

        // Analysis start and stop, depth, template, clip selection, near-miss clips, ANALYZE launch.
        val samplingMode = remember { mutableStateOf(SamplingMode.GOLDEN_RECURSIVE) }
        // fromPreferenceValue receives null when the option has never been stored.
        val candidateShortClipOption = remember {
            mutableStateOf(CandidateShortClipOption.fromPreferenceValue(prefs.getString(KEY_CANDIDATE_SHORT_CLIP_OPTION, null)))
        }
        // One timestamp shared by the analysis action callback and the depth change callback, so
        // both work from the same record of the latest analysis UI action.
        val lastAnalysisUiActionAtMs = remember { mutableLongStateOf(0L) }
        // Saved with rememberSaveable, so unlike the remembered state around it, this token
        // survives activity recreation. The launch effect receives it alongside the request.
        val lastHandledLaunchToken = rememberSaveable { mutableStateOf("") }
        // Shared by the launch effect, the analysis and depth callbacks, the export and assistant
        // callbacks and the disposable effect.
        val assistantPendingState = remember { mutableStateOf<AssistantPendingState?>(null) }
        // The assistant's last outcome: message, exported clip count, total duration and uris. The
        // workspace state shows the message, count and duration, and the album action receives the
        // uris.
        val assistantLastResultMessage = remember { mutableStateOf<String?>(null) }
        val assistantLastExportedClipCount = remember { mutableIntStateOf(0) }
        val assistantLastExportedDurationMs = remember { mutableLongStateOf(0L) }
        val assistantLastExportedUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
        val lastInvokedAssistantAction = remember { mutableStateOf<AssistantLidAction?>(null) }
        // A plain Kotlin box rather than Compose state, so writing its element triggers no
        // recomposition. It is remembered so the launch effect, the analysis, depth and assistant
        // callbacks, both picker handlers and the disposable effect all hold the same box.
        val continuePendingAssistantAction = remember { Ref.ObjectRef<(() -> Unit)?>() }
        // Built once. The scanner receives the candidateShortClipOption holder through a getter
        // object rather than its current value, so a scanner created at first composition can
        // still reach the option as it is changed later.
        val scanUseCase = remember {
            ScanVideoUseCase(
                BaselineScanner(activity, AudioTuningLoader(AudioTuningStore(activity)), CandidateShortClipOptionGetter(candidateShortClipOption))
            )
        }
        val mergeCandidateClipsUseCase = remember { MergeCandidateClipsUseCase() }
        val mergeOverlappingClipsUseCase = remember { MergeOverlappingClipsUseCase() }
        // Taken from the session, so the callbacks get the same router instance that the session
        // was built with.
        val remoteCameraBrandRouter = remoteCameraSession.remoteCameraBrandRouter
        // Restarts each time scanning flips, cancelling the previous run. Inside one coroutine,
        // the window flag helper runs first and the duration ticker runs after it returns.
        LaunchedEffect(session.scanning.value) {
            scanningWindowFlags(activity, session.samplingPreview, session.scanning)
            analysisDurationTicker(session.scanning, session.analysisStartMs, session.analysisDurationMs)
        }
        // Runs at first composition, when the request may be null, and again whenever the activity
        // stores a different request. Most of the session's analysis, clip, timeline, export and
        // assistant holders are passed in, so this effect reaches the same state the workspace
        // callbacks do.
        LaunchedEffect(launchRequest) {
            appScreenAnalysisLaunch(
                launchRequest, activity, remoteCameraSession, lastHandledLaunchToken, prefs, analysisDepth,
                session.latestCompletedAnalysisDepth, session.pendingFastPlusUpgrade, samplingMode, selectedTemplate,
                session.downloadCoordinator, isPremiumUnlocked, scope, scanUseCase, session.analysisResultCache, session.clips,
                session.nearMissClips, session.promotedNearMissIds, session.baseAnalyzedClips, session.timelineScanSegments,
                session.timelineNearMissSegments, session.timelineSelectedSegments, session, session.scanRequestId,
                session.analysisStage, session.analysisJob, session.panoramaVideoInfo, session.selectedVideo, premiumUnlockPrompt,
                session.analysisErrorMessage, analysisSubstage, session.checkpointSnapshotTransitionActive,
                session.checkpointSnapshotTransitionTargetProgress, session.activeAnalysisDepth, session.scanDiagnostics,
                session.analysisStartMs, session.analysisDurationMs, session.playMode, currentPositionMs, videoDurationMs,
                session.fullResumePositionMs, assistantLastResultMessage, assistantLastExportedClipCount,
                assistantLastExportedDurationMs, assistantLastExportedUris, mergeCandidateClipsUseCase,
                mergeOverlappingClipsUseCase, continuePendingAssistantAction, recentToastAtMs, session.nearMissExpanded,
                session.activeClipId, session.timelineFocusClipId, session.exportProgress, session.exporting, session.scanning,
                session.scanProgress, session.analysisSourceVideo, remoteCameraBrandRouter, scope, session.samplingPreview,
                assistantPendingState,
            )
        }
        // Callback objects like this one are constructed on every recomposition and are not
        // remembered. The state holders they receive stay the same objects, so writes reach shared
        // state, while plain values such as isPremiumUnlocked are fixed as of the current
        // recomposition.
        val onAnalysisAction = AnalysisActionCallback(
            lastAnalysisUiActionAtMs = lastAnalysisUiActionAtMs, scanning = session.scanning,
            downloadCoordinator = session.downloadCoordinator, scanRequestId = session.scanRequestId,
            analysisStage = session.analysisStage, analysisJob = session.analysisJob,
            checkpointSnapshotTransitionActive = session.checkpointSnapshotTransitionActive,
            checkpointSnapshotTransitionTargetProgress = session.checkpointSnapshotTransitionTargetProgress,
            latestCompletedAnalysisDepth = session.latestCompletedAnalysisDepth, activeAnalysisDepth = session.activeAnalysisDepth,
            pendingFastPlusUpgrade = session.pendingFastPlusUpgrade, assistantPendingState = assistantPendingState,
            analysisErrorMessage = session.analysisErrorMessage, analysisSubstage = analysisSubstage,
            analysisStartMs = session.analysisStartMs, analysisDurationMs = session.analysisDurationMs,
            timelineScanSegments = session.timelineScanSegments, selectedVideo = session.selectedVideo,
            remoteCameraSession = remoteCameraSession, isPremiumUnlocked = isPremiumUnlocked, scope = scope, activity = activity,
            scanUseCase = scanUseCase, analysisResultCache = session.analysisResultCache, clips = session.clips,
            nearMissClips = session.nearMissClips, promotedNearMissIds = session.promotedNearMissIds,
            baseAnalyzedClips = session.baseAnalyzedClips, timelineNearMissSegments = session.timelineNearMissSegments,
            timelineSelectedSegments = session.timelineSelectedSegments, mainSession = session, analysisDepth = analysisDepth,
            panoramaVideoInfo = session.panoramaVideoInfo, premiumUnlockPrompt = premiumUnlockPrompt,
            scanDiagnostics = session.scanDiagnostics, playMode = session.playMode, currentPositionMs = currentPositionMs,
            videoDurationMs = videoDurationMs, fullResumePositionMs = session.fullResumePositionMs,
            assistantLastResultMessage = assistantLastResultMessage, assistantLastExportedClipCount = assistantLastExportedClipCount,
            assistantLastExportedDurationMs = assistantLastExportedDurationMs, assistantLastExportedUris = assistantLastExportedUris,
            mergeCandidateClipsUseCase = mergeCandidateClipsUseCase, mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
            continuePendingAssistantAction = continuePendingAssistantAction, recentToastAtMs = recentToastAtMs,
            selectedTemplate = selectedTemplate, nearMissExpanded = session.nearMissExpanded, activeClipId = session.activeClipId,
            timelineFocusClipId = session.timelineFocusClipId, exportProgress = session.exportProgress,
            exporting = session.exporting, scanProgress = session.scanProgress, analysisSourceVideo = session.analysisSourceVideo,
            remoteCameraBrandRouter = remoteCameraBrandRouter, sessionScope = scope, samplingPreview = session.samplingPreview,
            samplingMode = samplingMode,
        )
        // Receives prefs together with the holders the analysis action gets, including the shared
        // timestamp and the assistant pending state. Its parameters are named …Delegate, but the
        // arguments are the same holders.
        val onDepthChange = DepthChangeCallback(
            prefs = prefs, remoteCameraSession = remoteCameraSession, lastAnalysisUiActionAtMsDelegate = lastAnalysisUiActionAtMs,
            analysisDepthDelegate = analysisDepth, scanningDelegate = session.scanning,
            activeAnalysisDepthDelegate = session.activeAnalysisDepth, pendingFastPlusUpgradeDelegate = session.pendingFastPlusUpgrade,
            latestCompletedAnalysisDepthDelegate = session.latestCompletedAnalysisDepth,
            analysisStageDelegate = session.analysisStage, selectedVideoDelegate = session.selectedVideo,
            downloadCoordinator = session.downloadCoordinator, isPremiumUnlocked = isPremiumUnlocked, scope = scope,
            activity = activity, scanUseCase = scanUseCase, analysisResultCache = session.analysisResultCache,
            clips = session.clips, nearMissClips = session.nearMissClips, promotedNearMissIds = session.promotedNearMissIds,
            baseAnalyzedClips = session.baseAnalyzedClips, timelineScanSegments = session.timelineScanSegments,
            timelineNearMissSegments = session.timelineNearMissSegments, timelineSelectedSegments = session.timelineSelectedSegments,
            session = session, scanRequestIdDelegate = session.scanRequestId, analysisJobDelegate = session.analysisJob,
            panoramaVideoInfoDelegate = session.panoramaVideoInfo, premiumUnlockPromptDelegate = premiumUnlockPrompt,
            analysisErrorMessageDelegate = session.analysisErrorMessage, analysisSubstageDelegate = analysisSubstage,
            checkpointSnapshotTransitionActiveDelegate = session.checkpointSnapshotTransitionActive,
            checkpointSnapshotTransitionTargetProgressDelegate = session.checkpointSnapshotTransitionTargetProgress,
            scanDiagnosticsDelegate = session.scanDiagnostics, analysisStartMsDelegate = session.analysisStartMs,
            analysisDurationMsDelegate = session.analysisDurationMs, playModeDelegate = session.playMode,
            currentPositionMsDelegate = currentPositionMs, videoDurationMsDelegate = videoDurationMs,
            fullResumePositionMsDelegate = session.fullResumePositionMs,
            assistantLastResultMessageDelegate = assistantLastResultMessage,
            assistantLastExportedClipCountDelegate = assistantLastExportedClipCount,
            assistantLastExportedDurationMsDelegate = assistantLastExportedDurationMs,
            assistantLastExportedUrisDelegate = assistantLastExportedUris,
            mergeCandidateClipsUseCase = mergeCandidateClipsUseCase, mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
            continuePendingAssistantAction = continuePendingAssistantAction, recentToastAtMs = recentToastAtMs,
            selectedTemplateDelegate = selectedTemplate, nearMissExpandedDelegate = session.nearMissExpanded,
            activeClipIdDelegate = session.activeClipId, timelineFocusClipIdDelegate = session.timelineFocusClipId,
            exportProgressDelegate = session.exportProgress, exportingDelegate = session.exporting,
            scanProgressDelegate = session.scanProgress, analysisSourceVideoDelegate = session.analysisSourceVideo,
            remoteCameraBrandRouter = remoteCameraBrandRouter, sessionScope = scope, samplingPreview = session.samplingPreview,
            samplingModeDelegate = samplingMode, assistantPendingStateDelegate = assistantPendingState,
        )
        // An AppScreenCandidateWorkspaceCallbacks instance, handed to the workspace as its
        // onTemplateSelect callback. It receives prefs and scanUseCase along with the template,
        // clip, timeline and assistant result holders.
        val onTemplateSelect = AppScreenCandidateWorkspaceCallbacks(
            baseAnalyzedClips = session.baseAnalyzedClips, lastInvokedAssistantActionDelegate = lastInvokedAssistantAction,
            assistantLastResultMessageDelegate = assistantLastResultMessage,
            assistantLastExportedClipCountDelegate = assistantLastExportedClipCount,
            assistantLastExportedDurationMsDelegate = assistantLastExportedDurationMs,
            assistantLastExportedUrisDelegate = assistantLastExportedUris, selectedTemplateDelegate = selectedTemplate,
            selectedVideoDelegate = session.selectedVideo, prefs = prefs, clips = session.clips, scanUseCase = scanUseCase,
            timelineNearMissSegments = session.timelineNearMissSegments, timelineSelectedSegments = session.timelineSelectedSegments,
            nearMissClips = session.nearMissClips, promotedNearMissIds = session.promotedNearMissIds,
            mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase, activeClipIdDelegate = session.activeClipId,
            videoDurationMsDelegate = videoDurationMs, scanDiagnosticsDelegate = session.scanDiagnostics,
            timelineFocusClipIdDelegate = session.timelineFocusClipId, playModeDelegate = session.playMode,
            currentPositionMsDelegate = currentPositionMs, nearMissExpandedDelegate = session.nearMissExpanded,
        )
        // Read once per recomposition. A null value makes the sampled, generated and density
        // figures in the UI state fall back to zero or empty lists.
        val analysisDiagnostics = session.scanDiagnostics.value
        // Export of the selected clips and the assistant's actions, outcome and album.
        val exportUseCase = remember { ExportSelectionUseCase(ClipExporter(activity)) }
        // Receives the player and the denoise holder together with the exporting and progress
        // holders and the assistant result holders, the same ones the workspace state reads.
        val exportSelected = ExportSelectedCallback(
            session.clips, session.selectedVideo, scope, session.downloadCoordinator, activity, exportUseCase,
            isBasicDenoiseEnabled, player, session.exporting, session.exportProgress, assistantPendingState,
            assistantLastResultMessage, assistantLastExportedClipCount, assistantLastExportedDurationMs,
            assistantLastExportedUris
        )
        // Takes its arguments by position, so their order must follow the constructor exactly. It
        // receives both the analysis holders and the export pieces (exportUseCase, the denoise
        // holder and the player), so one assistant action object holds both sets.
        val onAssistantAction = AssistantActionCallback(
            lastInvokedAssistantAction, session.baseAnalyzedClips, session.selectedVideo, session.latestCompletedAnalysisDepth,
            assistantLastResultMessage, assistantLastExportedUris, assistantPendingState, assistantLastExportedClipCount,
            assistantLastExportedDurationMs, selectedTemplate, scope, prefs, activity, analysisDepth,
            session.pendingFastPlusUpgrade, remoteCameraSession, session.downloadCoordinator, isPremiumUnlocked, scanUseCase,
            session.analysisResultCache, session.clips, session.nearMissClips, session.promotedNearMissIds,
            session.timelineScanSegments, session.timelineNearMissSegments, session.timelineSelectedSegments, session,
            session.scanRequestId, session.analysisStage, session.analysisJob, session.panoramaVideoInfo, premiumUnlockPrompt,
            session.analysisErrorMessage, analysisSubstage, session.checkpointSnapshotTransitionActive,
            session.checkpointSnapshotTransitionTargetProgress, session.activeAnalysisDepth, session.scanDiagnostics,
            session.analysisStartMs, session.analysisDurationMs, session.playMode, currentPositionMs, videoDurationMs,
            session.fullResumePositionMs, mergeCandidateClipsUseCase, mergeOverlappingClipsUseCase,
            continuePendingAssistantAction, recentToastAtMs, session.nearMissExpanded, session.activeClipId,
            session.timelineFocusClipId, session.exportProgress, session.exporting, session.scanning, session.scanProgress,
            session.analysisSourceVideo, remoteCameraBrandRouter, scope, session.samplingPreview, samplingMode, exportUseCase,
            isBasicDenoiseEnabled, player
        )
        // Gets the holder of the last exported uris, which the assistant and export callbacks also
        // receive.
        val openAssistantExportAlbum = OpenAssistantExportAlbumAction(activity, assistantLastExportedUris)
        // Settings, logs, diagnostics, help and the premium prompt.
        val showHelp = remember { HelpVisibilityState() }
        // Raised or cleared only through holders passed to the diagnostics helpers and the
        // dialog's own buttons.
        val showClearUploadedLogsDialog = remember { mutableStateOf(false) }
        // AllowLayoutFollowDeviceRotationState is invoked with prefs and the result is kept. The
        // settings content receives this holder.
        val allowLayoutFollowDeviceRotation = remember { AllowLayoutFollowDeviceRotationState(prefs)() }
        val experiencePlanStore = remember { ExperiencePlanStore(activity) }
        val analysisCacheSettingsStore = remember { AnalysisCacheSettingsStore(activity) }
        val exportWatermarkSettingsStore = remember { ExportWatermarkSettingsStore(activity) }
        // Each of these values is loaded once, at first composition, from its store. The settings
        // content and the refresh helpers receive the holders after that.
        val exportWatermarkSettings = remember { mutableStateOf(exportWatermarkSettingsStore.load()) }
        val experiencePlanEnabled = remember { mutableStateOf(experiencePlanStore.isEnrolled()) }
        val incidentUploadAllowed = remember { mutableStateOf(experiencePlanStore.isIncidentUploadAllowed()) }
        val analysisCacheLimitPreset = remember { mutableStateOf(analysisCacheSettingsStore.loadPreset()) }
        val analysisCacheLimitBytes = remember { mutableLongStateOf(analysisCacheSettingsStore.loadResolvedLimitBytes()) }
        // These three start at zero. They are handed to the settings refresh, the automatic
        // upload, the clear-clips result callback, the clear-logs button and the settings content.
        val halfAvailableApproxBytes = remember { mutableLongStateOf(0L) }
        val analysisCacheUsageBytes = remember { mutableLongStateOf(0L) }
        val diagnosticUsageBytes = remember { mutableLongStateOf(0L) }
        val currentCrashFingerprint = remember { mutableStateOf(FileLog.currentCrashFingerprint()) }
        val diagnosticsUploadSummary = remember { DiagnosticsUploadSummaryState() }
        // Passed to the automatic upload and the settings content alongside the upload summary.
        val diagnosticsUploadInFlight = remember { mutableStateOf(false) }
        val generatedClipSummary = remember { mutableStateOf(GeneratedClipSummary()) }
        val clearingGeneratedClips = remember { mutableStateOf(false) }
        // A plain set rather than state, so adding to it causes no recomposition. Because it is
        // tied to the composition, it starts empty again after the activity is recreated.
        val attemptedAutoUploadFingerprints = remember { mutableSetOf<String>() }
        // Counts as configured when the build's ingest setting has non-whitespace content. The
        // automatic upload and the settings content both receive this flag.
        val diagnosticsUploadConfigured = BuildConfig.DIAGNOSTICS_INGEST_URL.isNotBlank()
        // The system document picker proposes a zip file. If the user backs out, the contract
        // returns a null uri and onDiagnosticsUriPicked receives that null.
        val exportDiagnosticsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
            onDiagnosticsUriPicked(scope, activity, uri)
        }
        // Launches an IntentSender. On its result, a callback runs that receives the cache and
        // diagnostics figures and the generated clip summary, the same holders the settings
        // refresh fills.
        val clearGeneratedClipsLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(),
            ClearGeneratedClipsLauncherCallback(
                activity, clearingGeneratedClips, analysisCacheSettingsStore, scope, analysisCacheLimitPreset,
                analysisCacheLimitBytes, halfAvailableApproxBytes, analysisCacheUsageBytes, diagnosticUsageBytes,
                hasCrashLog, currentCrashFingerprint, diagnosticsUploadSummary, generatedClipSummary
            )
        )
        // Restarts whenever settings opens or closes. It receives showSettings itself, so the
        // helper can read the current visibility.
        LaunchedEffect(showSettings.value) {
            refreshSettingsUsageWhenShown(
                showSettings, analysisCacheSettingsStore, activity, scope, analysisCacheLimitPreset, analysisCacheLimitBytes,
                halfAvailableApproxBytes, analysisCacheUsageBytes, diagnosticUsageBytes, hasCrashLog, currentCrashFingerprint,
                diagnosticsUploadSummary, generatedClipSummary
            )
        }
        // Reruns when a crash log appears or disappears, or when incident upload permission
        // changes. The fingerprint set and the current fingerprint are passed in with the usage
        // holders.
        LaunchedEffect(hasCrashLog.value, incidentUploadAllowed.value) {
            autoUploadDiagnostics(
                BuildConfig.ENABLE_DIAGNOSTICS_ENTRY, diagnosticsUploadConfigured, experiencePlanStore,
                attemptedAutoUploadFingerprints, hasCrashLog, incidentUploadAllowed, activity, scope, diagnosticsUploadInFlight,
                diagnosticsUploadSummary, showClearUploadedLogsDialog, analysisCacheSettingsStore, analysisCacheLimitPreset,
                analysisCacheLimitBytes, halfAvailableApproxBytes, analysisCacheUsageBytes, diagnosticUsageBytes,
                currentCrashFingerprint, generatedClipSummary
            )
        }
        // Reruns whenever the unlock state changes, with the prompt holder passed in.
        LaunchedEffect(isPremiumUnlocked) { premiumUnlockPromptEffect(isPremiumUnlocked, premiumUnlockPrompt) }
        // Enabled only while help or settings is showing; otherwise back presses go on to the
        // default handling. The dismiss action receives both holders, and help is drawn over
        // settings.
        BackHandler(enabled = showHelp.value || showSettings.value, onBack = HelpOrSettingsDismissAction(showHelp, showSettings))

        // A preview video takes precedence over the selected video. The player effects, the layout
        // and the panorama info all follow this choice.
        val activePlayerVideo = session.previewVideo.value ?: session.selectedVideo.value
        // Searches kept clips and near misses together, so a near-miss clip can be the active one.
        // No match, or a null id, gives null and therefore no active range.
        val activeClip = (session.clips + session.nearMissClips).firstOrNull { it.id == session.activeClipId.value }
        val activeRange = activeClip?.let { it.startMs to it.endMs }
        // Locked while a scan or an export runs. Locking disables export, and the flag is handed
        // to the resume composable, the clip chooser and the video panel.
        val playbackLocked = session.scanning.value || session.exporting.value
        // The preview player's effects (source, position, lifecycle, sound, overlay) and the panorama info.
        val playbackController = remember { PlaybackController() }
        val playbackNoiseReducer = remember { PlaybackNoiseReducer() }
        val playableClips = session.clips + session.nearMissClips
        // The current lifecycle owner; the player lifecycle and the camera keep-alive and refresh
        // effects are keyed on it.
        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on the player alone, so it starts once per player and disposes when AppScreen
        // leaves composition. State holders passed in stay live, while plain values such as
        // activePlayerVideo are those of the composition in which the effect started.
        DisposableEffect(
            player,
            effect = PlayerDisposableEffect(
                player, isPlayerPlaying, playbackNoiseReducer, isMuted, isBasicDenoiseEnabled, playbackController,
                videoDurationMs, session.playMode, session.clipLoop, videoAspect, activePlayerVideo, session.activeClipId,
            ),
        )
        // Keyed on the lifecycle owner and the active video, so it is disposed and set up again
        // whenever the video changes. The resume position, was-playing flag and restore flag live
        // in the ViewModel, so they outlast activity recreation.
        DisposableEffect(
            lifecycleOwner,
            activePlayerVideo,
            effect = PlayerLifecycleEffect(
                lifecycleOwner, activePlayerVideo, player, remoteCameraSession,
                session.resumePlayerPositionMs, session.resumePlayerWasPlaying, session.restorePlayerAfterRecreate,
            ),
        )
        // Recomputes the preview video whenever the selected video or the analysis source video
        // changes.
        LaunchedEffect(session.selectedVideo.value, session.analysisSourceVideo.value) {
            resolvePreviewVideo(session.selectedVideo, session.analysisSourceVideo, session.previewVideo)
        }
        // Receives each value paired with a setter lambda that writes back into the session or
        // screen holder, so the composable reads the current value and updates that same state.
        AppScreenSyncPlayerSource(
            activePlayerVideo = activePlayerVideo,
            player = player,
            clips = session.clips,
            nearMissClips = session.nearMissClips,
            promotedNearMissIds = session.promotedNearMissIds,
            timelineScanSegments = session.timelineScanSegments,
            timelineNearMissSegments = session.timelineNearMissSegments,
            timelineSelectedSegments = session.timelineSelectedSegments,
            nearMissExpanded = session.nearMissExpanded.value,
            onNearMissExpandedChange = { session.nearMissExpanded.value = it },
            activeClipId = session.activeClipId.value,
            onActiveClipIdChange = { session.activeClipId.value = it },
            timelineFocusClipId = session.timelineFocusClipId.value,
            onTimelineFocusClipIdChange = { session.timelineFocusClipId.value = it },
            scanProgress = session.scanProgress.value,
            onScanProgressChange = { session.scanProgress.value = it },
            analysisStage = session.analysisStage.value,
            onAnalysisStageChange = { session.analysisStage.value = it },
            analysisSubstage = analysisSubstage.value,
            onAnalysisSubstageChange = { analysisSubstage.value = it },
            analysisDurationMs = session.analysisDurationMs.value,
            onAnalysisDurationMsChange = { session.analysisDurationMs.value = it },
            playMode = session.playMode.value,
            onPlayModeChange = { session.playMode.value = it },
            currentPositionMs = currentPositionMs.longValue,
            onCurrentPositionMsChange = { currentPositionMs.longValue = it },
            videoDurationMs = videoDurationMs.longValue,
            onVideoDurationMsChange = { videoDurationMs.longValue = it },
            fullResumePositionMs = session.fullResumePositionMs.value,
            onFullResumePositionMsChange = { session.fullResumePositionMs.value = it },
            resumePlayerPositionMs = session.resumePlayerPositionMs.value,
            onResumePlayerPositionMsChange = { session.resumePlayerPositionMs.value = it },
            resumePlayerWasPlaying = session.resumePlayerWasPlaying.value,
            onResumePlayerWasPlayingChange = { session.resumePlayerWasPlaying.value = it },
            restorePlayerAfterRecreate = session.restorePlayerAfterRecreate.value,
            onRestorePlayerAfterRecreateChange = { session.restorePlayerAfterRecreate.value = it },
            previewVideo = session.previewVideo.value,
            onPreviewVideoChange = { session.previewVideo.value = it },
            isPlayerPlaying = isPlayerPlaying.value,
            onIsPlayerPlayingChange = { isPlayerPlaying.value = it },
        )
        // Gets the combined clip list and the active range, along with setters for position, play
        // mode, active clip, focus clip and clip loop.
        AppScreenPlaybackPositionLoop(
            activePlayerVideo = activePlayerVideo,
            player = player,
            playableClips = playableClips,
            clips = session.clips,
            activeRange = activeRange,
            playbackController = playbackController,
            currentPositionMs = currentPositionMs.longValue,
            onCurrentPositionMsChange = { currentPositionMs.longValue = it },
            playMode = session.playMode.value,
            onPlayModeChange = { session.playMode.value = it },
            activeClipId = session.activeClipId.value,
            onActiveClipIdChange = { session.activeClipId.value = it },
            timelineFocusClipId = session.timelineFocusClipId.value,
            onTimelineFocusClipIdChange = { session.timelineFocusClipId.value = it },
            clipLoop = session.clipLoop.value,
            onClipLoopChange = { session.clipLoop.value = it },
        )
        // Called on every recomposition with the lock flag, the player and the active video.
        AppScreenResumePlayback(playbackLocked = playbackLocked, player = player, activePlayerVideo = activePlayerVideo)
        // Receives the mute value and a setter writing back to the same holder.
        AppScreenMuteSync(player = player, isMuted = isMuted.value, onIsMutedChange = { isMuted.value = it })
        // Keyed on audioSessionId as well as on mute and denoise, so the audio report reruns when
        // the player gets a new audio session.
        LaunchedEffect(isMuted.value, isBasicDenoiseEnabled.value, player.audioSessionId) {
            reportPlaybackAudio(
                activePlayerVideo, player, playbackNoiseReducer, session.playMode, session.activeClipId, isMuted, isBasicDenoiseEnabled,
            )
        }
        // Restarts on a new selection, a play or pause change, or a bumped interaction token,
        // cancelling the previous run.
        LaunchedEffect(session.selectedVideo.value, isPlayerPlaying.value, overlayInteractionToken.value) {
            overlayAutoHide(session.selectedVideo, overlayVisible, overlayInteractionToken, isPlayerPlaying)
        }
        // Reloads panorama info when the active video or the unlock state changes. It also
        // receives the reset nonce holder.
        LaunchedEffect(activePlayerVideo, isPremiumUnlocked) {
            loadPanoramaVideoInfo(
                activity, activePlayerVideo, remoteCameraSession, isPremiumUnlocked, session.panoramaVideoInfo, session.panoramaResetNonce,
            )
        }

        // Rebuilt on every recomposition, and the snapshot lists are copied with toList so the
        // workspace gets fixed lists. skippedCandidateCount is generated minus kept clips, clamped
        // at zero: 12 generated and 9 kept gives 3, while 9 generated and 11 kept after promoting
        // near misses gives 0. allSelected is false for an empty list, and export stays disabled
        // while no clip is selected or playback is locked.
        val candidateWorkspaceUiState = CandidateWorkspaceUiState(
            currentPositionMs = currentPositionMs.longValue,
            totalMs = videoDurationMs.longValue,
            sourceVideoInfo = emptyList(),
            activeRange = activeRange,
            clips = session.clips.toList(),
            nearMissClips = session.nearMissClips.toList(),
            scanning = session.scanning.value,
            timelineScanSegments = session.timelineScanSegments.toList(),
            samplingDensityBins = analysisDiagnostics?.sampleDensityBins.orEmpty(),
            denseWindowRatios = analysisDiagnostics?.denseWindowRatios.orEmpty(),
            nearMissExpanded = session.nearMissExpanded.value,
            timelineNearMissSegments = session.timelineNearMissSegments.toList(),
            timelineSelectedSegments = session.timelineSelectedSegments.toList(),
            selectedTemplateLabel = selectedTemplate.value.name,
            selectedTemplate = selectedTemplate.value,
            summaryPrimaryText = "",
            analysisStage = session.analysisStage.value,
            analysisSubstage = analysisSubstage.value,
            analysisErrorMessage = session.analysisErrorMessage.value,
            analysisDepth = analysisDepth.value,
            analysisDurationMs = session.analysisDurationMs.value,
            analysisCheckedRatio = session.scanProgress.value,
            cacheDownloadFraction = session.downloadCoordinator.cacheDownloadFraction,
            totalSampledCount = analysisDiagnostics?.sampledFrameCount ?: 0,
            generatedCandidateCount = analysisDiagnostics?.generatedCandidateCount ?: 0,
            retainedCandidateCount = session.clips.size,
            skippedCandidateCount = ((analysisDiagnostics?.generatedCandidateCount ?: 0) - session.clips.size).coerceAtLeast(0),
            hasSelectedVideo = session.selectedVideo.value != null,
            allSelected = session.clips.isNotEmpty() && session.clips.all { it.selected },
            selectedClipCount = session.clips.count { it.selected },
            exporting = session.exporting.value,
            exportProgress = session.exportProgress.value,
            exportEnabled = session.clips.any { it.selected } && !playbackLocked,
            previewAudioBadgeState = when {
                // Muted wins over denoise: with both on, the badge shows MUTED. Denoise alone
                // gives DENOISE_ON, and neither gives DENOISE_OFF.
                isMuted.value -> PreviewAudioBadgeState.MUTED
                isBasicDenoiseEnabled.value -> PreviewAudioBadgeState.DENOISE_ON
                else -> PreviewAudioBadgeState.DENOISE_OFF
            },
            playbackLocked = playbackLocked,
            playMode = session.playMode.value,
            activeClipId = session.activeClipId.value,
            resolvedClipPlaybackId = activeClip?.id,
            timelineFocusClipId = session.timelineFocusClipId.value,
            isPlayerPlaying = isPlayerPlaying.value,
            // The assistant's actions and last outcome.
            assistantButtonsEnabled = session.selectedVideo.value != null && !session.exporting.value,
            availableAssistantActions = AssistantLidAction.entries.toSet(),
            lastInvokedAssistantAction = lastInvokedAssistantAction.value,
            assistantResultMessage = assistantLastResultMessage.value,
            assistantExportedClipCount = assistantLastExportedClipCount.intValue,
            assistantExportedDurationMs = assistantLastExportedDurationMs.longValue,
        )
        // The callback objects wrap the session's clip lists directly. The two near-miss promotion
        // callbacks take the same clip, near-miss and promoted-id lists in different argument
        // orders, plus the activity.
        val candidateWorkspaceCallbacks = CandidateWorkspaceCallbacks(
            onToggleNearMissExpanded = ToggleNearMissExpanded(session.nearMissExpanded),
            onTemplateSelect = onTemplateSelect,
            onAnalysisAction = onAnalysisAction,
            onDepthChange = onDepthChange,
            onToggleAll = ToggleAllClipsCallback(session.clips),
            onIsReasonGroupSelected = ReasonGroupSelectedCallback(session.clips),
            onToggleReasonGroup = ToggleReasonGroupCallback(session.clips),
            onChooseClipAndPlay = ChooseClipAndPlayCallback(
                playbackLocked, player, session.playMode, session.activeClipId, session.fullResumePositionMs,
                session.timelineFocusClipId, currentPositionMs,
            ),
            onPausePlayer = PausePlayerCallback(player),
            onClipCheckedChange = ToggleClipSelection(session.clips),
            onPromoteNearMiss = PromoteNearMissCallback(session.clips, session.nearMissClips, session.promotedNearMissIds, activity),
            onPromoteAllNearMisses = PromoteAllNearMissCallback(session.nearMissClips, activity, session.clips, session.promotedNearMissIds),
            // Export, the assistant's actions and album.
            onAssistantAction = onAssistantAction,
            onExportSelected = exportSelected,
            onOpenAssistantExportAlbum = openAssistantExportAlbum,
        )
        // Remembered with FormatMsFunction as the time formatter, so the workspace keeps one
        // formatter object across recompositions.
        val candidateWorkspaceFormatters = remember { CandidateWorkspaceFormatters(formatMs = FormatMsFunction) }

        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Centres its children and draws later children on top, so the overlays placed after
            // the workspace cover it.
            BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // True when either a preview or a selected video exists, because it follows
                // activePlayerVideo.
                val hasSelectedVideo = activePlayerVideo != null
                // The forced square setting overrides the mode computed from selection and aspect
                // ratio.
                val mode = if (forceSquareLayout.value) {
                    MainWorkspaceLayoutMode.SQUARE_PODIUM
                } else {
                    rememberMainWorkspaceLayoutMode(hasSelectedVideo, videoAspect.value)
                }
                // The shape is computed from selection and aspect ratio even in the forced square
                // mode, and both branches receive it.
                val shape = rememberWorkspaceVideoShape(hasSelectedVideo, videoAspect.value)
                // Used only as the preview slot of MainWorkspaceLayout. The square branch passes
                // the same arguments to AppScreenWorkspaceContent itself, so a change to the
                // panel's inputs must be made in both places.
                val videoPanel: @Composable (Modifier, Boolean) -> Unit = { previewModifier, isTallPreview ->
                    AppScreenWorkspaceVideoPanel(
                        modifier = previewModifier,
                        isTallPreview = isTallPreview,
                        mode = mode,
                        activePlayerVideo = activePlayerVideo,
                        player = player,
                        totalMs = videoDurationMs.longValue,
                        samplingPreview = session.samplingPreview,
                        samplingPreviewLabel = "",
                        playbackLocked = playbackLocked,
                        remoteCameraEntryStatus = remoteCameraSession.entryStatus,
                        isRemoteCameraLocked = !isPremiumUnlocked,
                        premiumUnlockPrompt = premiumUnlockPrompt,
                        panoramaResetNonce = session.panoramaResetNonce,
                        clipLoop = session.clipLoop,
                        panoramaVideoInfo = session.panoramaVideoInfo,
                        videoAspect = videoAspect,
                        isPlayerPlaying = isPlayerPlaying,
                        currentPositionMs = currentPositionMs,
                        overlayVisible = overlayVisible,
                        scanning = session.scanning,
                        playMode = session.playMode,
                        isMuted = isMuted,
                        isBasicDenoiseEnabled = isBasicDenoiseEnabled,
                        activity = activity,
                        hasPhoneVideoAccess = hasPhoneVideoAccess,
                        showPhoneVideoDialog = showPhoneVideoDialog,
                        showUsbVideoDialog = showUsbVideoDialog,
                        remoteCameraSession = remoteCameraSession,
                        activeRange = activeRange,
                        overlayInteractionToken = overlayInteractionToken,
                        selectedVideo = session.selectedVideo,
                        fullResumePositionMs = session.fullResumePositionMs,
                        activeClipId = session.activeClipId,
                        timelineFocusClipId = session.timelineFocusClipId,
                        prefs = prefs,
                        clips = session.clips,
                    )
                }
                if (forceSquareLayout.value) {
                    // The square branch hands one composable the top bar, video panel and
                    // candidate workspace inputs all at once.
                    AppScreenWorkspaceContent(
                        mode = mode,
                        shape = shape,
                        hasPendingDiagnosticsPrompt = hasCrashLog.value,
                        isPremiumUnlocked = isPremiumUnlocked,
                        showSettings = showSettings,
                        logViewerText = logViewerText,
                        showLogViewer = showLogViewer,
                        activePlayerVideo = activePlayerVideo,
                        player = player,
                        totalMs = videoDurationMs.longValue,
                        samplingPreview = session.samplingPreview,
                        samplingPreviewLabel = "",
                        playbackLocked = playbackLocked,
                        remoteCameraEntryStatus = remoteCameraSession.entryStatus,
                        isRemoteCameraLocked = !isPremiumUnlocked,
                        premiumUnlockPrompt = premiumUnlockPrompt,
                        panoramaResetNonce = session.panoramaResetNonce,
                        clipLoop = session.clipLoop,
                        panoramaVideoInfo = session.panoramaVideoInfo,
                        videoAspect = videoAspect,
                        isPlayerPlaying = isPlayerPlaying,
                        currentPositionMs = currentPositionMs,
                        overlayVisible = overlayVisible,
                        scanning = session.scanning,
                        playMode = session.playMode,
                        isMuted = isMuted,
                        isBasicDenoiseEnabled = isBasicDenoiseEnabled,
                        activity = activity,
                        hasPhoneVideoAccess = hasPhoneVideoAccess,
                        showPhoneVideoDialog = showPhoneVideoDialog,
                        showUsbVideoDialog = showUsbVideoDialog,
                        remoteCameraSession = remoteCameraSession,
                        activeRange = activeRange,
                        overlayInteractionToken = overlayInteractionToken,
                        selectedVideo = session.selectedVideo,
                        fullResumePositionMs = session.fullResumePositionMs,
                        activeClipId = session.activeClipId,
                        timelineFocusClipId = session.timelineFocusClipId,
                        prefs = prefs,
                        candidateWorkspaceUiState = candidateWorkspaceUiState,
                        candidateWorkspaceCallbacks = candidateWorkspaceCallbacks,
                        candidateWorkspaceFormatters = candidateWorkspaceFormatters,
                    )
                } else {
                    // The regular layout takes the top bar, the video panel and the candidate
                    // panel as separate slots, and pads them by 12 dp horizontally and 8 dp
                    // vertically.
                    MainWorkspaceLayout(
                        mode = mode,
                        videoShape = shape,
                        topBar = {
                            AppScreenWorkspaceTopBar(
                                hasPendingDiagnosticsPrompt = hasCrashLog.value,
                                isPremiumUnlocked = isPremiumUnlocked,
                                showSettings = showSettings,
                                logViewerText = logViewerText,
                                showLogViewer = showLogViewer,
                            )
                        },
                        previewContent = videoPanel,
                        candidateWorkspace = {
                            AppScreenWorkspaceCandidatePanel(
                                candidateWorkspaceUiState = candidateWorkspaceUiState,
                                candidateWorkspaceCallbacks = candidateWorkspaceCallbacks,
                                candidateWorkspaceFormatters = candidateWorkspaceFormatters,
                            )
                        },
                        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
                // Settings (over the workspace), help over settings, the log viewer and the dialogs.
                val overlayModifier = Modifier.fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .pointerInput(Unit) {}
                // Settings is drawn over the workspace on an opaque background. The empty
                // pointerInput makes the overlay a touch target, so taps stop at it instead of
                // reaching the workspace underneath.
                if (showSettings.value) {
                    BoxWithConstraints(modifier = overlayModifier, contentAlignment = Alignment.Center) {
                        // AppScreenSquareContent receives the premium state, build flags, stores,
                        // launchers and analysis holders, and its Content composable is called
                        // with that object as receiver.
                        with(
                            AppScreenSquareContent(
                                premiumUnlockManager.uiState, BuildConfig.ENABLE_DIAGNOSTICS_ENTRY, diagnosticsUploadConfigured,
                                BuildConfig.VERSION_NAME, BuildConfig.ENABLE_EXPERIENCE_PLAN, AppLanguageManager.current(activity),
                                false, showHelp, showSettings, allowLayoutFollowDeviceRotation, forceSquareLayout, premiumUnlockManager,
                                activity, experiencePlanEnabled, incidentUploadAllowed, diagnosticsUploadInFlight, diagnosticsUploadSummary,
                                scope, experiencePlanStore, showClearUploadedLogsDialog, attemptedAutoUploadFingerprints,
                                analysisCacheSettingsStore, analysisCacheLimitPreset, analysisCacheLimitBytes, halfAvailableApproxBytes,
                                analysisCacheUsageBytes, diagnosticUsageBytes, hasCrashLog, currentCrashFingerprint, generatedClipSummary,
                                candidateShortClipOption, exportWatermarkSettings, clearingGeneratedClips, prefs,
                                exportWatermarkSettingsStore, clearGeneratedClipsLauncher, logViewerText, showLogViewer,
                                exportDiagnosticsLauncher, session.downloadCoordinator, remoteCameraSession, session.analysisJob,
                                session.checkpointSnapshotTransitionActive, session.checkpointSnapshotTransitionTargetProgress,
                                session.latestCompletedAnalysisDepth, session.selectedVideo, session.previewVideo,
                                session.analysisSourceVideo, session.analysisStage, analysisSubstage, session.analysisErrorMessage
                            )
                        ) { Content() }
                    }
                }
                // Drawn after settings, so help covers settings when both are shown. It uses the
                // same opaque, touch-catching modifier.
                if (showHelp.value) {
                    HelpScreen(
                        onClose = HideHelpAction(showHelp),
                        onOpenFullHelp = OpenFullHelpSiteAction(activity),
                        modifier = overlayModifier
                    )
                }
                // Shows the stored log text; its dismiss action receives the visibility flag.
                if (showLogViewer.value) {
                    LogViewerDialog(logViewerText.value, HideLogViewer(showLogViewer))
                }
                // Confirming runs ClearLogsButton, which receives the same usage holders the
                // settings refresh fills. Dismissing from outside the dialog sets the flag to
                // false.
                if (showClearUploadedLogsDialog.value) {
                    AlertDialog(
                        onDismissRequest = { setShowClearUploadedLogsDialog(showClearUploadedLogsDialog, false) },
                        title = { Text(stringResource(R.string.clear_uploaded_logs_dialog_title)) },
                        text = { Text(stringResource(R.string.clear_uploaded_logs_dialog_message)) },
                        confirmButton = {
                            ClearLogsButton(
                                showClearUploadedLogsDialog, experiencePlanStore, activity, analysisCacheSettingsStore, scope,
                                analysisCacheLimitPreset, analysisCacheLimitBytes, halfAvailableApproxBytes, analysisCacheUsageBytes,
                                diagnosticUsageBytes, hasCrashLog, currentCrashFingerprint, diagnosticsUploadSummary, generatedClipSummary
                            )
                        },
                        dismissButton = { DismissClearLogsButton(showClearUploadedLogsDialog) }
                    )
                }
                // Shown whenever a prompt reason is set, for example by a locked camera entry.
                // Dismissing clears it, and purchase and restore go through the premium manager.
                premiumUnlockPrompt.value?.let { reason ->
                    PremiumUnlockDialog(
                        reason = reason,
                        uiState = premiumUnlockManager.uiState,
                        onDismiss = ClearPremiumUnlockPromptAction(premiumUnlockPrompt),
                        onPurchase = PremiumPurchaseFromPromptAction(premiumUnlockManager, activity),
                        onRestore = RestorePurchasesFromPromptAction(premiumUnlockManager)
                    )
                }
            }
        }
        // The phone library and USB drive dialogs, with the media permission launcher.
        val phoneVideoPermissionRefreshKey = remember { mutableIntStateOf(0) }
        // One permission launcher serves both the phone and the USB dialogs. Its result action
        // receives the access holder and the refresh key, which both dialogs read.
        val phoneVideoPermissionLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            PhoneVideoPermissionResultAction(activity, hasPhoneVideoAccess, phoneVideoPermissionRefreshKey),
        )
        // The phone and USB handlers take the same long list of holders in the same order. They
        // differ in class and in which dialog flag they receive.
        val onPickedPhoneVideo = PickedPhoneVideoHandler(
            showPhoneVideoDialog, activity, remoteCameraSession, isPremiumUnlocked, scope, prefs, analysisDepth,
            session.latestCompletedAnalysisDepth, session.pendingFastPlusUpgrade, session.downloadCoordinator, session.clips,
            session.nearMissClips, session.promotedNearMissIds, session.baseAnalyzedClips, session.timelineScanSegments,
            session.timelineNearMissSegments, session.timelineSelectedSegments, session.analysisJob, assistantPendingState,
            assistantLastResultMessage, assistantLastExportedClipCount, assistantLastExportedDurationMs, assistantLastExportedUris,
            lastInvokedAssistantAction, session.checkpointSnapshotTransitionActive, session.checkpointSnapshotTransitionTargetProgress,
            session.activeAnalysisDepth, session.analysisSourceVideo, session.analysisErrorMessage, session.analysisDurationMs,
            session.playMode, currentPositionMs, videoDurationMs, session.fullResumePositionMs, session.selectedVideo,
            session.nearMissExpanded, session.activeClipId, session.timelineFocusClipId, session.exportProgress, session.exporting,
            session.scanning, session.scanProgress, session.scanDiagnostics, session.analysisStage, analysisSubstage,
            premiumUnlockPrompt, scanUseCase, session.analysisResultCache, session, session.scanRequestId, session.panoramaVideoInfo,
            session.analysisStartMs, mergeCandidateClipsUseCase, mergeOverlappingClipsUseCase, continuePendingAssistantAction,
            recentToastAtMs, selectedTemplate, remoteCameraBrandRouter, scope, session.samplingPreview, samplingMode,
        )
        val onPickedUsbVideo = PickedVideoUriHandler(
            showUsbVideoDialog, activity, remoteCameraSession, isPremiumUnlocked, scope, prefs, analysisDepth,
            session.latestCompletedAnalysisDepth, session.pendingFastPlusUpgrade, session.downloadCoordinator, session.clips,
            session.nearMissClips, session.promotedNearMissIds, session.baseAnalyzedClips, session.timelineScanSegments,
            session.timelineNearMissSegments, session.timelineSelectedSegments, session.analysisJob, assistantPendingState,
            assistantLastResultMessage, assistantLastExportedClipCount, assistantLastExportedDurationMs, assistantLastExportedUris,
            lastInvokedAssistantAction, session.checkpointSnapshotTransitionActive, session.checkpointSnapshotTransitionTargetProgress,
            session.activeAnalysisDepth, session.analysisSourceVideo, session.analysisErrorMessage, session.analysisDurationMs,
            session.playMode, currentPositionMs, videoDurationMs, session.fullResumePositionMs, session.selectedVideo,
            session.nearMissExpanded, session.activeClipId, session.timelineFocusClipId, session.exportProgress, session.exporting,
            session.scanning, session.scanProgress, session.scanDiagnostics, session.analysisStage, analysisSubstage,
            premiumUnlockPrompt, scanUseCase, session.analysisResultCache, session, session.scanRequestId, session.panoramaVideoInfo,
            session.analysisStartMs, mergeCandidateClipsUseCase, mergeOverlappingClipsUseCase, continuePendingAssistantAction,
            recentToastAtMs, selectedTemplate, remoteCameraBrandRouter, scope, session.samplingPreview, samplingMode,
        )
        // Both dialogs share the media access flag, the permission refresh key and the permission
        // request action.
        PhoneVideoDialog(
            visible = showPhoneVideoDialog.value,
            hasMediaAccess = hasPhoneVideoAccess.value,
            permissionRefreshKey = phoneVideoPermissionRefreshKey.intValue,
            onDismiss = DismissPhoneVideoDialogAction(showPhoneVideoDialog),
            onRequestMediaAccess = RequestPhoneVideoAccessAction(phoneVideoPermissionLauncher),
            onAnalyzeSelectedUri = onPickedPhoneVideo,
        )
        UsbVideoDialog(
            visible = showUsbVideoDialog.value,
            hasMediaAccess = hasPhoneVideoAccess.value,
            permissionRefreshKey = phoneVideoPermissionRefreshKey.intValue,
            onDismiss = DismissUsbVideoDialogAction(showUsbVideoDialog),
            onRequestMediaAccess = RequestPhoneVideoAccessAction(phoneVideoPermissionLauncher),
            onAnalyzeSelectedUri = onPickedUsbVideo,
        )

        // The remote camera: its Wi-Fi permission launcher, keep-alive and refresh effects, its dialog and password dialog.
        val wifiPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            remoteCameraSession.onWifiPermissionResult(grants)
        }
        // Keyed on the session, so it runs once and hands the Wi-Fi permission launcher to the
        // session for as long as AppScreen stays composed.
        DisposableEffect(remoteCameraSession, effect = WifiPermissionEffect(remoteCameraSession, wifiPermissionLauncher))
        // Read on each recomposition; a change restarts the keep-alive effect below.
        val shouldKeepRemoteCameraAlive = remoteCameraSession.shouldKeepAlive
        // Restarts when the keep-alive need or the lifecycle owner changes, cancelling the
        // previous run.
        LaunchedEffect(shouldKeepRemoteCameraAlive, lifecycleOwner) {
            keepRemoteCameraAlive(shouldKeepRemoteCameraAlive, lifecycleOwner, remoteCameraSession)
        }
        // Reruns when the unlock state, the session's refresh-on-resume flag or the lifecycle
        // owner changes.
        LaunchedEffect(isPremiumUnlocked, remoteCameraSession.forceRefreshOnResume, lifecycleOwner) {
            refreshRemoteCameraOnResume(isPremiumUnlocked, remoteCameraSession, lifecycleOwner)
        }
        AppScreenRefreshCameraWifi(remoteCameraSession)
        // Keyed on the session alone, so it runs once, and its dispose side runs when AppScreen
        // leaves composition. It receives the analysis cache, job and scanning state along with
        // the rest of the analysis holders.
        DisposableEffect(
            remoteCameraSession,
            effect = AppScreenDisposableEffect(
                remoteCameraSession, session.analysisResultCache, session.analysisJob, session.scanning,
                session.downloadCoordinator, session.scanRequestId, session.analysisStage,
                session.checkpointSnapshotTransitionActive, session.checkpointSnapshotTransitionTargetProgress,
                session.latestCompletedAnalysisDepth, session.activeAnalysisDepth, session.pendingFastPlusUpgrade,
                assistantPendingState, session.analysisErrorMessage, analysisSubstage, session.analysisStartMs,
                session.analysisDurationMs, session.timelineScanSegments, prefs, analysisDepth, isPremiumUnlocked, scope,
                activity, scanUseCase, session.clips, session.nearMissClips, session.promotedNearMissIds,
                session.baseAnalyzedClips, session.timelineNearMissSegments, session.timelineSelectedSegments, session,
                session.panoramaVideoInfo, session.selectedVideo, premiumUnlockPrompt, session.scanDiagnostics,
                session.playMode, currentPositionMs, videoDurationMs, session.fullResumePositionMs,
                assistantLastResultMessage, assistantLastExportedClipCount, assistantLastExportedDurationMs,
                assistantLastExportedUris, mergeCandidateClipsUseCase, mergeOverlappingClipsUseCase,
                continuePendingAssistantAction, recentToastAtMs, selectedTemplate, session.nearMissExpanded,
                session.activeClipId, session.timelineFocusClipId, session.exportProgress, session.exporting,
                session.scanProgress, session.analysisSourceVideo, remoteCameraBrandRouter, scope, session.samplingPreview,
                samplingMode,
            ),
        )
        // Runs each time the camera dialog opens or closes, with the player passed in.
        LaunchedEffect(remoteCameraSession.dialogState.visible) {
            pausePlayerWhenDialogHidden(remoteCameraSession, player)
        }
        // Dismiss and video selection go straight to session methods. The analyze action also
        // receives the depth holder, so a remote analysis can use the depth chosen on screen.
        RemoteCameraDialog(
            state = remoteCameraSession.dialogState,
            onDismiss = remoteCameraSession::dismiss,
            onConnectOption = ConnectRememberedAction(remoteCameraSession),
            onOpenWifiSettings = OpenWifiSettingsAction(remoteCameraSession),
            onPreviewVideo = PreviewVideoAction(player, remoteCameraSession),
            onSelectVideo = remoteCameraSession::selectVideo,
            onRemoteAnalyze = AnalyzeVideoAction(remoteCameraSession, analysisDepth),
            onOtherCamera = OpenRemoteCameraAction(remoteCameraSession),
        )
        // The password dialog appears whenever the session holds a prompt. Its confirm, cancel and
        // system Wi-Fi actions each wrap the session.
        remoteCameraSession.passwordPromptState?.let { prompt ->
            CameraWifiPasswordDialog(
                prompt = prompt,
                onConfirm = SubmitPasswordPromptAction(remoteCameraSession),
                onCancel = CancelPasswordPromptAction(remoteCameraSession),
                onUseSystemWifi = UseSystemWifiAction(remoteCameraSession),
            )
        }
    }

    companion object {
        /**
         * The preferences file that both onCreate and AppScreen open.
         */
        const val PREFS_NAME = "action_moments"
        const val KEY_ALLOW_LAYOUT_FOLLOW_DEVICE_ROTATION = "allow_layout_follow_device_rotation"
        const val KEY_FORCE_SQUARE_LAYOUT = "force_square_layout"
        const val KEY_CANDIDATE_SHORT_CLIP_OPTION = "candidate_short_clip_option"
        /**
         * The EXTRA_ names are the keys readLaunchRequest looks up, so a sending app must use
         * exactly these strings.
         */
        const val EXTRA_VIDEO_NAME = "video_name"
        const val EXTRA_AUTO_START = "auto_start"
        const val EXTRA_ANALYSIS_DEPTH = "analysis_depth"
        const val EXTRA_SAMPLING_MODE = "sampling_mode"
        const val EXTRA_TEMPLATE = "template"
        /**
         * The per-message window that showThrottledToast applies.
         */
        private const val TOAST_THROTTLE_MS = 3_000L

        fun openPhoneVideoDialog(activity: MainActivity, hasPhoneVideoAccess: MutableState<Boolean>, showPhoneVideoDialog: MutableState<Boolean>) {
            // Re-checks media access on every open, because permission can be granted or revoked
            // in system settings while the app is running, and then shows the dialog.
            hasPhoneVideoAccess.value = hasPhoneVideoReadAccess(activity)
            showPhoneVideoDialog.value = true
        }

        /** A locked camera entry raises the premium prompt; otherwise the camera dialog opens. */
        fun openRemoteCameraEntry(
            isRemoteCameraLocked: Boolean,
            remoteCameraSession: RemoteCameraSession,
            premiumUnlockPrompt: MutableState<PremiumUnlockPromptReason?>,
        ) {
            // A locked entry only raises the premium prompt; the camera session is not opened.
            if (isRemoteCameraLocked) {
                premiumUnlockPrompt.value = PremiumUnlockPromptReason.REMOTE_CAMERA
            } else {
                // Opens the camera session with true as its argument.
                remoteCameraSession.open(true)
            }
        }

        fun openUsbVideoDialog(activity: MainActivity, hasPhoneVideoAccess: MutableState<Boolean>, showUsbVideoDialog: MutableState<Boolean>) {
            // Same as the phone dialog opener, but for the USB dialog; both refresh the shared
            // access flag.
            hasPhoneVideoAccess.value = hasPhoneVideoReadAccess(activity)
            showUsbVideoDialog.value = true
        }

        /**
         * Thin accessors over state holders. A write through any of them recomposes every
         * composable that read the holder.
         */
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
