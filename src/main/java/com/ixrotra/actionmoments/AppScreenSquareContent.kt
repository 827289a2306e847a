/*
 * Shows the settings screen inside a square area and connects each of its callbacks to a small
 * handler object. The handlers are built from state holders, preferences, stores, launchers and
 * sessions that the caller owns and passes in. Content reads the current value of each
 * MutableState and MutableLongState while composing and hands those values to SettingsScreen. The
 * handlers get the same holder objects, so anything they write is seen by the caller and shows up
 * here on the next recomposition. Plain constructor values such as premiumUnlockState,
 * appVersionName and the language and diagnostics flags are fixed for the life of an instance, so
 * a change to them needs a new AppScreenSquareContent.
 */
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
import androidx.compose.ui.Modifier
import com.ixrotra.actionmoments.billing.PremiumUnlockManager
import com.ixrotra.actionmoments.billing.PremiumUnlockUiState
import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.processing.CandidateShortClipOption
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.AnalysisSubstage
import com.ixrotra.actionmoments.ui.SettingsScreen
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import com.ixrotra.actionmoments.util.AppLanguageManager
import com.ixrotra.actionmoments.util.ExportWatermarkSettings
import com.ixrotra.actionmoments.util.ExportWatermarkSettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * This class holds the settings screen for the square layout. It reads and writes state owned by
 * the caller through the state holders it is given. Every change made here is visible to the caller,
 * and some changes are also persisted to prefs or the stores.
 */
internal class AppScreenSquareContent(
    private val premiumUnlockState: PremiumUnlockUiState,
    private val diagnosticsEntryEnabled: Boolean,
    private val diagnosticsUploadConfigured: Boolean,
    private val appVersionName: String,
    private val experiencePlanAvailable: Boolean,
    private val currentLanguageChoice: AppLanguageManager.Choice?,
    private val isFollowSystemLanguageAvailable: Boolean,
    private val showHelpDelegate: MutableState<Boolean>,
    private val showSettingsDelegate: MutableState<Boolean>,
    private val allowLayoutFollowDeviceRotationDelegate: MutableState<Boolean>,
    private val forceSquareLayoutDelegate: MutableState<Boolean>,
    private val premiumUnlockManager: PremiumUnlockManager,
    private val activity: MainActivity,
    private val experiencePlanEnabledDelegate: MutableState<Boolean>,
    private val incidentUploadAllowedDelegate: MutableState<Boolean>,
    private val diagnosticsUploadInFlightDelegate: MutableState<Boolean>,
    private val diagnosticsUploadSummaryDelegate: MutableState<String?>,
    private val scope: CoroutineScope,
    private val experiencePlanStore: com.ixrotra.actionmoments.util.ExperiencePlanStore,
    private val showClearUploadedLogsDialogDelegate: MutableState<Boolean>,
    private val attemptedAutoUploadFingerprints: MutableSet<String>,
    private val analysisCacheSettingsStore: com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore,
    private val analysisCacheLimitPresetDelegate: MutableState<AnalysisCacheSettingsStore.Companion.LimitPreset>,
    private val analysisCacheLimitBytesDelegate: MutableLongState,
    private val halfAvailableApproxBytesDelegate: MutableLongState,
    private val analysisCacheUsageBytesDelegate: MutableLongState,
    private val diagnosticUsageBytesDelegate: MutableLongState,
    private val hasCrashLogDelegate: MutableState<Boolean>,
    private val currentCrashFingerprintDelegate: MutableState<String?>,
    private val generatedClipSummaryDelegate: MutableState<GeneratedClipSummary>,
    private val candidateShortClipOptionDelegate: MutableState<CandidateShortClipOption>,
    private val exportWatermarkSettingsDelegate: MutableState<ExportWatermarkSettings>,
    private val clearingGeneratedClipsDelegate: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val exportWatermarkSettingsStore: com.ixrotra.actionmoments.util.ExportWatermarkSettingsStore,
    private val clearGeneratedClipsLauncher: androidx.activity.compose.ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val logViewerTextDelegate: MutableState<String>,
    private val showLogViewerDelegate: MutableState<Boolean>,
    private val exportDiagnosticsLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val downloadCoordinator: com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator,
    private val remoteCameraSession: com.ixrotra.actionmoments.camera.RemoteCameraSession,
    private val analysisJobDelegate: MutableState<Job?>,
    private val checkpointSnapshotTransitionActiveDelegate: MutableState<Boolean>,
    private val checkpointSnapshotTransitionTargetProgressDelegate: MutableState<Float>,
    private val latestCompletedAnalysisDepthDelegate: MutableState<AnalysisDepth?>,
    private val selectedVideoDelegate: MutableState<Uri?>,
    private val previewVideoDelegate: MutableState<Uri?>,
    private val analysisSourceVideoDelegate: MutableState<Uri?>,
    private val analysisStageDelegate: MutableState<AnalysisStage>,
    private val analysisSubstageDelegate: MutableState<AnalysisSubstage?>,
    private val analysisErrorMessageDelegate: MutableState<String?>
) {
    // This is an extension on BoxWithConstraintsScope, so it can only be called inside a
    // BoxWithConstraints, which supplies maxWidth and maxHeight. Every handler below is built
    // again on each recomposition. A handler therefore keeps no state of its own between
    // compositions, and any lasting effect has to go through the holders, prefs or stores it is
    // given.
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // The square uses the shorter side of the space it is given. For example, in a 400dp by
        // 700dp space, squareSize is 400dp, and the other 300dp is left to the parent's placement.
        val squareSize = minOf(maxWidth, maxHeight)
        // SettingsScreen is sized with fillMaxSize, so this Box is what limits it to the square.
        // Without the Box, the screen would take the whole BoxWithConstraints area.
        Box(modifier = Modifier.size(squareSize)) {
        SettingsScreen(
            appVersionName = appVersionName,
            allowLayoutFollowDeviceRotation = allowLayoutFollowDeviceRotationDelegate.value,
            onAllowLayoutFollowDeviceRotationChanged = { enabled ->
                AllowRotationToggleListener(prefs, allowLayoutFollowDeviceRotationDelegate)(enabled)
                // The activity reads the orientation rule when it is created.
                activity.recreate()
            },
            forceSquareLayout = forceSquareLayoutDelegate.value,
            onForceSquareLayoutChanged = SquareLayoutToggleListener(prefs, forceSquareLayoutDelegate),
            showExperiencePlanSection = experiencePlanAvailable,
            showCreditsSection = false,
            premiumUnlockState = premiumUnlockState,
            onPurchasePremium = PremiumPurchaseAction(premiumUnlockManager, activity),
            onRestorePurchases = RestorePurchasesAction(premiumUnlockManager),
            experiencePlanEnabled = experiencePlanEnabledDelegate.value,
            onExperiencePlanEnabledChanged = ExperiencePlanToggleListener(
                experiencePlanStore, experiencePlanEnabledDelegate, incidentUploadAllowedDelegate,
                analysisCacheSettingsStore, activity, scope, analysisCacheLimitPresetDelegate,
                analysisCacheLimitBytesDelegate, halfAvailableApproxBytesDelegate, analysisCacheUsageBytesDelegate,
                diagnosticUsageBytesDelegate, hasCrashLogDelegate, currentCrashFingerprintDelegate,
                diagnosticsUploadSummaryDelegate, generatedClipSummaryDelegate
            ),
            incidentUploadAllowed = incidentUploadAllowedDelegate.value,
            onIncidentUploadAllowedChanged = IncidentUploadToggleListener(experiencePlanStore, incidentUploadAllowedDelegate),
            diagnosticsUploadEnabled = diagnosticsEntryEnabled && diagnosticsUploadConfigured,
            diagnosticsUploadInFlight = diagnosticsUploadInFlightDelegate.value,
            diagnosticsUploadSummary = diagnosticsUploadSummaryDelegate.value,
            onUploadDiagnostics = if (diagnosticsEntryEnabled) {
                // This action is built only when the diagnostics entry is enabled. It is given
                // diagnosticsUploadConfigured itself, so it can receive false even though the
                // callback exists; in that case diagnosticsUploadEnabled above is false too. It is
                // also given the set of fingerprints already tried for automatic upload and the
                // holder that shows the clear-uploaded-logs dialog.
                UploadDiagnosticsAction(
                    diagnosticsUploadConfigured, activity, scope, diagnosticsUploadInFlightDelegate,
                    experiencePlanStore, diagnosticsUploadSummaryDelegate, showClearUploadedLogsDialogDelegate,
                    attemptedAutoUploadFingerprints, analysisCacheSettingsStore, analysisCacheLimitPresetDelegate,
                    analysisCacheLimitBytesDelegate, halfAvailableApproxBytesDelegate, analysisCacheUsageBytesDelegate,
                    diagnosticUsageBytesDelegate, hasCrashLogDelegate, currentCrashFingerprintDelegate,
                    generatedClipSummaryDelegate
                )
            } else {
                // When the diagnostics entry is disabled, SettingsScreen gets no upload callback
                // at all rather than one that does nothing.
                null
            },
            analysisCacheLimitPreset = analysisCacheLimitPresetDelegate.value,
            analysisCacheLimitOptions = AnalysisCacheSettingsStore.LIMIT_PRESETS,
            candidateShortClipOption = candidateShortClipOptionDelegate.value,
            candidateShortClipOptions = CandidateShortClipOption.ALL,
            exportWatermarkEnabled = exportWatermarkSettingsDelegate.value.enabled,
            exportWatermarkPresetOptions = ExportWatermarkSettingsStore.PRESETS,
            exportWatermarkPreset = exportWatermarkSettingsDelegate.value.preset,
            generatedClipSummary = generatedClipSummaryDelegate.value,
            clearingGeneratedClips = clearingGeneratedClipsDelegate.value,
            halfAvailableApproxBytes = halfAvailableApproxBytesDelegate.longValue,
            analysisCacheUsageBytes = analysisCacheUsageBytesDelegate.longValue,
            diagnosticUsageBytes = diagnosticUsageBytesDelegate.longValue,
            currentLanguageChoice = currentLanguageChoice,
            isFollowSystemLanguageAvailable = isFollowSystemLanguageAvailable,
            onAnalysisCacheLimitChanged = AnalysisCacheLimitHandler(
                analysisCacheSettingsStore, activity, analysisCacheLimitPresetDelegate, analysisCacheLimitBytesDelegate,
                scope, halfAvailableApproxBytesDelegate, analysisCacheUsageBytesDelegate, diagnosticUsageBytesDelegate,
                hasCrashLogDelegate, currentCrashFingerprintDelegate, diagnosticsUploadSummaryDelegate,
                generatedClipSummaryDelegate
            ),
            onCandidateShortClipOptionChanged = CandidateShortClipOptionHandler(prefs, candidateShortClipOptionDelegate),
            onExportWatermarkEnabledChanged = WatermarkEnabledAction(exportWatermarkSettingsStore, exportWatermarkSettingsDelegate),
            onExportWatermarkPresetChanged = WatermarkPresetAction(exportWatermarkSettingsStore, exportWatermarkSettingsDelegate),
            onClearGeneratedClips = ClearGeneratedClipsAction(
                scope, clearingGeneratedClipsDelegate, activity, clearGeneratedClipsLauncher, analysisCacheSettingsStore,
                analysisCacheLimitPresetDelegate, analysisCacheLimitBytesDelegate, halfAvailableApproxBytesDelegate,
                analysisCacheUsageBytesDelegate, diagnosticUsageBytesDelegate, hasCrashLogDelegate,
                currentCrashFingerprintDelegate, diagnosticsUploadSummaryDelegate, generatedClipSummaryDelegate
            ),
            onLanguageChoiceChanged = ApplyLanguageAction(activity),
            onViewLogs = OpenLogViewerAction(logViewerTextDelegate, showLogViewerDelegate),
            onExportDiagnostics = ExportDiagnosticsAction(exportDiagnosticsLauncher),
            onClearUploadedLogs = ClearLogsAction(
                experiencePlanStore, activity, analysisCacheSettingsStore, scope, analysisCacheLimitPresetDelegate,
                analysisCacheLimitBytesDelegate, halfAvailableApproxBytesDelegate, analysisCacheUsageBytesDelegate,
                diagnosticUsageBytesDelegate, hasCrashLogDelegate, currentCrashFingerprintDelegate,
                diagnosticsUploadSummaryDelegate, generatedClipSummaryDelegate
            ),
            onClearLogsAndCache = ClearCacheNowAction(
                downloadCoordinator, remoteCameraSession, activity, analysisJobDelegate,
                checkpointSnapshotTransitionActiveDelegate, checkpointSnapshotTransitionTargetProgressDelegate,
                latestCompletedAnalysisDepthDelegate, selectedVideoDelegate, previewVideoDelegate,
                analysisSourceVideoDelegate, analysisStageDelegate, analysisSubstageDelegate, analysisErrorMessageDelegate,
                analysisCacheSettingsStore, scope, analysisCacheLimitPresetDelegate, analysisCacheLimitBytesDelegate,
                halfAvailableApproxBytesDelegate, analysisCacheUsageBytesDelegate, diagnosticUsageBytesDelegate,
                hasCrashLogDelegate, currentCrashFingerprintDelegate, diagnosticsUploadSummaryDelegate,
                generatedClipSummaryDelegate
            ),
            onShowHelp = ShowHelpAction(showHelpDelegate),
            onClose = CloseSettingsAction(showSettingsDelegate),
            modifier = Modifier.fillMaxSize()
        )
        }
    }
}
