package com.ixrotra.actionmoments

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.edit
import com.ixrotra.actionmoments.billing.PremiumUnlockManager
import com.ixrotra.actionmoments.billing.PremiumUnlockUiState
import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.processing.CandidateShortClipOption
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.AnalysisSubstage
import com.ixrotra.actionmoments.ui.SettingsScreen
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import com.ixrotra.actionmoments.util.AnalysisLogger
import com.ixrotra.actionmoments.util.AppLanguageManager
import com.ixrotra.actionmoments.util.ExportWatermarkSettings
import com.ixrotra.actionmoments.util.ExportWatermarkSettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This class holds the settings screen for the square layout. It reads and writes state owned by
 * the caller through the delegated properties. Every change made here is visible to the caller,
 * and some changes are also persisted to prefs or the stores.
 */
private class AppScreenSquareContent(
    private val premiumUnlockState: PremiumUnlockUiState,
    private val diagnosticsEntryEnabled: Boolean,
    private val diagnosticsUploadConfigured: Boolean,
    private val appVersionName: String,
    private val experiencePlanAvailable: Boolean,
    private val currentLanguageChoice: AppLanguageManager.Choice,
    private val isFollowSystemLanguageAvailable: Boolean,
    showHelpDelegate: MutableState<Boolean>,
    showSettingsDelegate: MutableState<Boolean>,
    allowLayoutFollowDeviceRotationDelegate: MutableState<Boolean>,
    forceSquareLayoutDelegate: MutableState<Boolean>,
    private val premiumUnlockManager: PremiumUnlockManager,
    private val activity: MainActivity,
    experiencePlanEnabledDelegate: MutableState<Boolean>,
    incidentUploadAllowedDelegate: MutableState<Boolean>,
    diagnosticsUploadInFlightDelegate: MutableState<Boolean>,
    diagnosticsUploadSummaryDelegate: MutableState<String?>,
    private val scope: CoroutineScope,
    private val experiencePlanStore: com.ixrotra.actionmoments.util.ExperiencePlanStore,
    private val showClearUploadedLogsDialogDelegate: MutableState<Boolean>,
    private val attemptedAutoUploadFingerprints: MutableSet<String>,
    private val analysisCacheSettingsStore: com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore,
    analysisCacheLimitPresetDelegate: MutableState<AnalysisCacheSettingsStore.Companion.LimitPreset>,
    analysisCacheLimitBytesDelegate: MutableLongState,
    halfAvailableApproxBytesDelegate: MutableLongState,
    analysisCacheUsageBytesDelegate: MutableLongState,
    diagnosticUsageBytesDelegate: MutableLongState,
    hasCrashLogDelegate: MutableState<Boolean>,
    currentCrashFingerprintDelegate: MutableState<String?>,
    generatedClipSummaryDelegate: MutableState<GeneratedClipSummary>,
    candidateShortClipOptionDelegate: MutableState<CandidateShortClipOption>,
    exportWatermarkSettingsDelegate: MutableState<ExportWatermarkSettings>,
    clearingGeneratedClipsDelegate: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val exportWatermarkSettingsStore: com.ixrotra.actionmoments.util.ExportWatermarkSettingsStore,
    private val clearGeneratedClipsLauncher: androidx.activity.compose.ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    logViewerTextDelegate: MutableState<String>,
    showLogViewerDelegate: MutableState<Boolean>,
    private val exportDiagnosticsLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val downloadCoordinator: com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator,
    private val remoteCameraSession: com.ixrotra.actionmoments.camera.RemoteCameraSession,
    analysisJobDelegate: MutableState<Job?>,
    checkpointSnapshotTransitionActiveDelegate: MutableState<Boolean>,
    checkpointSnapshotTransitionTargetProgressDelegate: MutableState<Float?>,
    latestCompletedAnalysisDepthDelegate: MutableState<AnalysisDepth?>,
    selectedVideoDelegate: MutableState<Uri?>,
    previewVideoDelegate: MutableState<Uri?>,
    analysisSourceVideoDelegate: MutableState<Uri?>,
    analysisStageDelegate: MutableState<AnalysisStage>,
    analysisSubstageDelegate: MutableState<AnalysisSubstage>,
    analysisErrorMessageDelegate: MutableState<String?>
) {
    // Each property reads and writes the caller's state holder of the same name.
    private var showHelpDelegate: Boolean by showHelpDelegate
    private var showSettingsDelegate: Boolean by showSettingsDelegate
    private var allowLayoutFollowDeviceRotationDelegate: Boolean by allowLayoutFollowDeviceRotationDelegate
    private var forceSquareLayoutDelegate: Boolean by forceSquareLayoutDelegate
    private var experiencePlanEnabledDelegate: Boolean by experiencePlanEnabledDelegate
    private var incidentUploadAllowedDelegate: Boolean by incidentUploadAllowedDelegate
    private var diagnosticsUploadInFlightDelegate: Boolean by diagnosticsUploadInFlightDelegate
    private var diagnosticsUploadSummaryDelegate: String? by diagnosticsUploadSummaryDelegate
    private var analysisCacheLimitPresetDelegate: AnalysisCacheSettingsStore.Companion.LimitPreset by analysisCacheLimitPresetDelegate
    private var analysisCacheLimitBytesDelegate: Long by analysisCacheLimitBytesDelegate
    private var halfAvailableApproxBytesDelegate: Long by halfAvailableApproxBytesDelegate
    private var analysisCacheUsageBytesDelegate: Long by analysisCacheUsageBytesDelegate
    private var diagnosticUsageBytesDelegate: Long by diagnosticUsageBytesDelegate
    private var hasCrashLogDelegate: Boolean by hasCrashLogDelegate
    private var currentCrashFingerprintDelegate: String? by currentCrashFingerprintDelegate
    private var generatedClipSummaryDelegate: GeneratedClipSummary by generatedClipSummaryDelegate
    private var candidateShortClipOptionDelegate: CandidateShortClipOption by candidateShortClipOptionDelegate
    private var exportWatermarkSettingsDelegate: ExportWatermarkSettings by exportWatermarkSettingsDelegate
    private var clearingGeneratedClipsDelegate: Boolean by clearingGeneratedClipsDelegate
    private var logViewerTextDelegate: String by logViewerTextDelegate
    private var showLogViewerDelegate: Boolean by showLogViewerDelegate
    private var analysisJobDelegate: Job? by analysisJobDelegate
    private var checkpointSnapshotTransitionActiveDelegate: Boolean by checkpointSnapshotTransitionActiveDelegate
    private var checkpointSnapshotTransitionTargetProgressDelegate: Float? by checkpointSnapshotTransitionTargetProgressDelegate
    private var latestCompletedAnalysisDepthDelegate: AnalysisDepth? by latestCompletedAnalysisDepthDelegate
    private var selectedVideoDelegate: Uri? by selectedVideoDelegate
    private var previewVideoDelegate: Uri? by previewVideoDelegate
    private var analysisSourceVideoDelegate: Uri? by analysisSourceVideoDelegate
    private var analysisStageDelegate: AnalysisStage by analysisStageDelegate
    private var analysisSubstageDelegate: AnalysisSubstage by analysisSubstageDelegate
    private var analysisErrorMessageDelegate: String? by analysisErrorMessageDelegate

    @Composable
    fun BoxWithConstraintsScope.Content() {
        // The settings panel is a square whose side is the smaller of the two constraints. For
        // example, 400 by 700 dp gives a 400 dp square, so it fits in either orientation.
        val squareSize = minOf(maxWidth, maxHeight)
        Box(modifier = Modifier.size(squareSize)) {
        SettingsScreen(
            appVersionName = appVersionName,
            allowLayoutFollowDeviceRotation = allowLayoutFollowDeviceRotationDelegate,
            onAllowLayoutFollowDeviceRotationChanged = { enabled ->
                allowLayoutFollowDeviceRotationDelegate = enabled
                prefs.edit { putBoolean(MainActivity.KEY_ALLOW_LAYOUT_FOLLOW_DEVICE_ROTATION, enabled) }
            },
            forceSquareLayout = forceSquareLayoutDelegate,
            onForceSquareLayoutChanged = { enabled ->
                forceSquareLayoutDelegate = enabled
                prefs.edit { putBoolean(MainActivity.KEY_FORCE_SQUARE_LAYOUT, enabled) }
            },
            showExperiencePlanSection = experiencePlanAvailable,
            showCreditsSection = false,
            premiumUnlockState = premiumUnlockState,
            onDebugMarkPremium = if (premiumUnlockState.isComplimentaryAccess) null else {
                { premiumUnlockManager.debugMarkPremiumLocally(activity) }
            },
            onDebugResetPremium = if (premiumUnlockState.isComplimentaryAccess) null else premiumUnlockManager::debugResetPremiumLocally,
            experiencePlanEnabled = experiencePlanEnabledDelegate,
            onExperiencePlanEnabledChanged = { enabled ->
                experiencePlanEnabledDelegate = enabled
                experiencePlanStore.setEnabled(
                    enabled = enabled,
                    activity = activity,
                    requestInstallIfNeeded = enabled
                )
            },
            incidentUploadAllowed = incidentUploadAllowedDelegate,
            onIncidentUploadAllowedChanged = { enabled ->
                incidentUploadAllowedDelegate = enabled
                experiencePlanStore.setIncidentUploadAllowed(enabled)
            },
            diagnosticsUploadEnabled = diagnosticsEntryEnabled && diagnosticsUploadConfigured,
            diagnosticsUploadInFlight = diagnosticsUploadInFlightDelegate,
            diagnosticsUploadSummary = diagnosticsUploadSummaryDelegate,
            onUploadDiagnostics = if (diagnosticsEntryEnabled) {
                {
                    // The upload action is built and invoked on each tap. It reports progress
                    // through onUploadStateChanged, which can run more than once per upload.
                    com.ixrotra.actionmoments.processing.DiagnosticsUploadPolicyActions.actionSpec_upload_diagnostics_now(
                        sessionScope = scope,
                        isUploadConfigured = diagnosticsUploadConfigured,
                        isUploadAllowedBySettings = false,
                        requestExperiencePlanEnable = {},
                        onUploadStateChanged = { uploading, summary ->
                            diagnosticsUploadInFlightDelegate = uploading
                            if (summary != null) {
                                // A null summary leaves the last shown summary in place. Only the
                                // in-flight flag changes on every callback.
                                diagnosticsUploadSummaryDelegate = summary
                            }
                        }
                    ).onInvoke()
                }
            } else {
                // No upload handler is passed when the diagnostics entry is disabled. The
                // upload-enabled flag above also requires upload to be configured.
                null
            },
            analysisCacheLimitPreset = analysisCacheLimitPresetDelegate,
            analysisCacheLimitOptions = AnalysisCacheSettingsStore.LIMIT_PRESETS,
            candidateShortClipOption = candidateShortClipOptionDelegate,
            candidateShortClipOptions = CandidateShortClipOption.ALL,
            exportWatermarkEnabled = exportWatermarkSettingsDelegate.enabled,
            exportWatermarkPresetOptions = ExportWatermarkSettingsStore.PRESETS,
            exportWatermarkPreset = exportWatermarkSettingsDelegate.preset,
            generatedClipSummary = generatedClipSummaryDelegate,
            clearingGeneratedClips = clearingGeneratedClipsDelegate,
            halfAvailableApproxBytes = halfAvailableApproxBytesDelegate,
            analysisCacheUsageBytes = analysisCacheUsageBytesDelegate,
            diagnosticUsageBytes = diagnosticUsageBytesDelegate,
            currentLanguageChoice = currentLanguageChoice,
            isFollowSystemLanguageAvailable = isFollowSystemLanguageAvailable,
            onAnalysisCacheLimitChanged = { preset ->
                analysisCacheSettingsStore.setLimitPreset(
                    preset = preset,
                    activity = activity
                )
                analysisCacheLimitPresetDelegate = preset
                analysisCacheLimitBytesDelegate = analysisCacheSettingsStore.getCacheLimitBytesForAvailable(
                    activity,
                    preset,
                    halfAvailableApproxBytesDelegate
                )
                scope.launch {
                    // The activity is captured as the context for the disk queries below.
                    val context = activity
                    // The storage and media queries run on the IO dispatcher. The state writes in
                    // let run back in the scope's own context, after all five values are read.
                    withContext(Dispatchers.IO) {
                        val available = analysisCacheSettingsStore.getHalfAvailableBytes(context)
                        val used = analysisCacheSettingsStore.getAnalysisCacheUsageBytesApprox(context)
                        val diagnosticsBytes = analysisCacheSettingsStore.getDiagnosticUsageBytesApprox(context)
                        val crashLog = analysisCacheSettingsStore.findLatestCrashLog(context)
                        val generatedSummary = RemoteRecapMediaStore.getGeneratedClipSummary(context)
                        Quintet(
                            available,
                            used,
                            diagnosticsBytes,
                            crashLog,
                            generatedSummary
                        )
                    }.let { (available, used, diagnosticsBytes, crashLog, generatedSummary) ->
                        halfAvailableApproxBytesDelegate = available
                        // The available bytes were assigned just before this line. They must stay
                        // first, because the crash-log summary below reads
                        // halfAvailableApproxBytesDelegate to compute the diagnostic cap.
                        analysisCacheUsageBytesDelegate = used
                        diagnosticUsageBytesDelegate = diagnosticsBytes
                        hasCrashLogDelegate = crashLog != null
                        currentCrashFingerprintDelegate = crashLog?.fingerprint
                        // A missing crash log clears the summary to null. The upload callback
                        // above behaves differently and keeps the previous summary when it
                        // receives null.
                        diagnosticsUploadSummaryDelegate = crashLog?.let { item ->
                            com.ixrotra.actionmoments.processing.IncidentAutoUploadScheduler.buildPreparedSummary(
                                entries = listOf(item),
                                diagnosticOverCap = item.sizeBytes > com.ixrotra.actionmoments.util.AnalysisLogger.getMaxDiagnosticLogBytes(
                                    activity,
                                    halfAvailableApproxBytesDelegate
                                )
                            )
                        }
                        generatedClipSummaryDelegate = generatedSummary
                        // The limit is recomputed from the freshly measured available bytes. The
                        // value set before launch used the older measurement so the UI could
                        // update at once.
                        analysisCacheLimitBytesDelegate =
                            analysisCacheSettingsStore.getCacheLimitBytesForAvailable(
                                activity,
                                preset,
                                halfAvailableApproxBytesDelegate
                            )
                    }
                }
            },
            onCandidateShortClipOptionChanged = { option ->
                candidateShortClipOptionDelegate = option
                prefs.edit {
                    // The option is persisted by its storageValue string, so a saved value depends
                    // on that string staying stable.
                    putString(MainActivity.KEY_CANDIDATE_SHORT_CLIP_OPTION, option.storageValue)
                }
            },
            onExportWatermarkEnabledChanged = { enabled ->
                exportWatermarkSettingsStore.saveEnabled(enabled)
                exportWatermarkSettingsDelegate = exportWatermarkSettingsDelegate.copy(enabled = enabled)
            },
            onExportWatermarkPresetChanged = { preset ->
                exportWatermarkSettingsStore.savePreset(preset)
                exportWatermarkSettingsDelegate = exportWatermarkSettingsDelegate.copy(preset = preset)
            },
            onClearGeneratedClips = {
                scope.launch {
                    // The busy flag covers only the clear call itself. It is reset before the
                    // result is examined, so it is already false when a confirmation request is
                    // launched.
                    clearingGeneratedClipsDelegate = true
                    val result = com.ixrotra.actionmoments.processing.GeneratedClipMaintenance.clear(activity)
                    clearingGeneratedClipsDelegate = false
                    when (result) {
                        is com.ixrotra.actionmoments.processing.GeneratedClipMaintenance.ClearResult.Completed -> {
                            // The summary returned by clear is applied directly. Only the byte
                            // counts are measured again afterwards.
                            generatedClipSummaryDelegate = result.summary
                            val context = activity
                            // The sizes are measured again because removing clips changes the free
                            // space and possibly the cache usage.
                            withContext(Dispatchers.IO) {
                                val available = analysisCacheSettingsStore.getHalfAvailableBytes(context)
                                val used = analysisCacheSettingsStore.getAnalysisCacheUsageBytesApprox(context)
                                val diagnosticUsageBytes = analysisCacheSettingsStore.getDiagnosticUsageBytesApprox(context)
                                Triple(available, used, diagnosticUsageBytes)
                            }.also { (available, used, diagnosticUsageBytes) ->
                                halfAvailableApproxBytesDelegate = available
                                analysisCacheUsageBytesDelegate = used
                                this@AppScreenSquareContent.diagnosticUsageBytesDelegate = diagnosticUsageBytes
                                // Unlike the other refreshes, this one reuses the preset held in
                                // state instead of reading it back from the store.
                                val presetValue = analysisCacheLimitPresetDelegate
                                // Passing the local available value gives the same result as
                                // reading the state just assigned.
                                analysisCacheLimitBytesDelegate =
                                    analysisCacheSettingsStore.getCacheLimitBytesForAvailable(activity, presetValue, available)
                            }
                        }
                        is com.ixrotra.actionmoments.processing.GeneratedClipMaintenance.ClearResult.NeedConfirmation -> {
                            // When the platform requires user consent, the returned IntentSender
                            // goes to the registered launcher. The outcome arrives through that
                            // launcher's callback, not here.
                            clearGeneratedClipsLauncher.launch(
                                IntentSenderRequest.Builder(result.intentSender).build()
                            )
                        }
                        is com.ixrotra.actionmoments.processing.GeneratedClipMaintenance.ClearResult.Unsupported -> {
                            android.widget.Toast.makeText(
                                activity,
                                activity.getString(
                                    if (result.unsupported) {
                                        // unsupported true means clearing cannot be done on this
                                        // device. False means the attempt failed.
                                        R.string.settings_generated_clips_clear_unsupported
                                    } else {
                                        R.string.settings_generated_clips_clear_failed
                                    }
                                ),
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            },
            onLanguageChoiceChanged = { choice ->
                AppLanguageManager.apply(activity, choice)
                activity.recreate()
            },
            onViewLogs = {
                logViewerTextDelegate = AnalysisLogger.getDebugLogAsText(activity)
                showLogViewerDelegate = true
            },
            onExportDiagnostics = {
                exportDiagnosticsLauncher.launch(
                    "Action Moments Diagnostics ${java.text.SimpleDateFormat("yyyy-MM-dd HH-mm-ss", java.util.Locale.getDefault()).format(java.util.Date())}.txt"
                )
            },
            onClearUploadedLogs = {
                experiencePlanStore.clearUploadedIncidentHistory(activity)
                scope.launch {
                    // The uploaded-incident history has already been cleared synchronously before
                    // this refresh starts, so the measured usage reflects the removal.
                    val context = activity
                    withContext(Dispatchers.IO) {
                        val available = analysisCacheSettingsStore.getHalfAvailableBytes(context)
                        val used = analysisCacheSettingsStore.getAnalysisCacheUsageBytesApprox(context)
                        val diagnosticsBytes = analysisCacheSettingsStore.getDiagnosticUsageBytesApprox(context)
                        val crashLog = analysisCacheSettingsStore.findLatestCrashLog(context)
                        val generatedSummary = RemoteRecapMediaStore.getGeneratedClipSummary(context)
                        Quintet(
                            available,
                            used,
                            diagnosticsBytes,
                            crashLog,
                            generatedSummary
                        )
                    }.let { (available, used, diagnosticsBytes, crashLog, generatedSummary) ->
                        halfAvailableApproxBytesDelegate = available
                        // The values are assigned in the same order as the other refreshes, so the
                        // cap below sees the new free-space figure.
                        analysisCacheUsageBytesDelegate = used
                        diagnosticUsageBytesDelegate = diagnosticsBytes
                        hasCrashLogDelegate = crashLog != null
                        currentCrashFingerprintDelegate = crashLog?.fingerprint
                        diagnosticsUploadSummaryDelegate = crashLog?.let { item ->
                            com.ixrotra.actionmoments.processing.IncidentAutoUploadScheduler.buildPreparedSummary(
                                entries = listOf(item),
                                diagnosticOverCap = item.sizeBytes > com.ixrotra.actionmoments.util.AnalysisLogger.getMaxDiagnosticLogBytes(
                                    activity,
                                    halfAvailableApproxBytesDelegate
                                )
                            )
                        }
                        generatedClipSummaryDelegate = generatedSummary
                        // The preset is read back from the store, not from in-memory state, so the
                        // state follows the persisted value.
                        val limitPreset = analysisCacheSettingsStore.getLimitPreset(activity)
                        analysisCacheLimitPresetDelegate = limitPreset
                        analysisCacheLimitBytesDelegate =
                            analysisCacheSettingsStore.getCacheLimitBytesForAvailable(
                                activity,
                                limitPreset,
                                halfAvailableApproxBytesDelegate
                            )
                    }
                }
            },
            onClearLogsAndCache = {
                downloadCoordinator.clearCache(remoteCameraSession.lastPreparedCacheKey)
                AnalysisLogger.clearLogFiles(activity)
                remoteCameraSession.clearRuntimeState(resetStudio = false)
                analysisJobDelegate?.cancel()
                analysisJobDelegate = null
                checkpointSnapshotTransitionActiveDelegate = false
                checkpointSnapshotTransitionTargetProgressDelegate = null
                latestCompletedAnalysisDepthDelegate = null
                selectedVideoDelegate = null
                previewVideoDelegate = null
                analysisSourceVideoDelegate = null
                analysisStageDelegate = AnalysisStage.IDLE
                analysisSubstageDelegate = AnalysisSubstage.NONE
                analysisErrorMessageDelegate = null
                scope.launch {
                    // This refresh starts only after the cache, log files, runtime session state
                    // and analysis state have been reset above. It measures the space left after
                    // clearing.
                    val context = activity
                    withContext(Dispatchers.IO) {
                        val available = analysisCacheSettingsStore.getHalfAvailableBytes(context)
                        val used = analysisCacheSettingsStore.getAnalysisCacheUsageBytesApprox(context)
                        val diagnosticsBytes = analysisCacheSettingsStore.getDiagnosticUsageBytesApprox(context)
                        val crashLog = analysisCacheSettingsStore.findLatestCrashLog(context)
                        val generatedSummary = RemoteRecapMediaStore.getGeneratedClipSummary(context)
                        Quintet(
                            available,
                            used,
                            diagnosticsBytes,
                            crashLog,
                            generatedSummary
                        )
                    }.let { (available, used, diagnosticsBytes, crashLog, generatedSummary) ->
                        halfAvailableApproxBytesDelegate = available
                        // The remaining assignments mirror the refresh after a limit change. The
                        // difference is that here the preset is reloaded from the store.
                        analysisCacheUsageBytesDelegate = used
                        diagnosticUsageBytesDelegate = diagnosticsBytes
                        hasCrashLogDelegate = crashLog != null
                        currentCrashFingerprintDelegate = crashLog?.fingerprint
                        diagnosticsUploadSummaryDelegate = crashLog?.let { item ->
                            com.ixrotra.actionmoments.processing.IncidentAutoUploadScheduler.buildPreparedSummary(
                                entries = listOf(item),
                                diagnosticOverCap = item.sizeBytes > com.ixrotra.actionmoments.util.AnalysisLogger.getMaxDiagnosticLogBytes(
                                    activity,
                                    halfAvailableApproxBytesDelegate
                                )
                            )
                        }
                        // The generated-clip summary is refreshed too, although this action does
                        // not touch generated clips.
                        generatedClipSummaryDelegate = generatedSummary
                        val limitPreset = analysisCacheSettingsStore.getLimitPreset(activity)
                        analysisCacheLimitPresetDelegate = limitPreset
                        // The limit is derived from the half-available figure measured in this
                        // same pass.
                        analysisCacheLimitBytesDelegate =
                            analysisCacheSettingsStore.getCacheLimitBytesForAvailable(
                                activity,
                                limitPreset,
                                halfAvailableApproxBytesDelegate
                            )
                    }
                }
            },
            onShowHelp = { showHelpDelegate = true },
            onClose = { showSettingsDelegate = false },
            modifier = Modifier.fillMaxSize()
        )
        }
    }
}
