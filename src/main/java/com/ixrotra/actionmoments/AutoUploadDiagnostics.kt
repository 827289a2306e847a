/*
 * Decides whether to start a background diagnostics upload for the current crash and, if so, hands
 * all the shared Compose states to uploadDiagnosticsNow with userInitiated set to false. The
 * checks run from cheapest to most specific: the diagnostics entry flag, then the crash log,
 * upload permission and upload configuration, then the current crash fingerprint. A fingerprint
 * that matches the last one the plan store recorded as uploaded is skipped. A fingerprint already
 * in the attempted set is skipped as well.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import com.ixrotra.actionmoments.util.ExperiencePlanStore
import com.ixrotra.actionmoments.util.FileLog

import kotlinx.coroutines.CoroutineScope

fun autoUploadDiagnostics(
    diagnosticsEntryEnabled: Boolean,
    diagnosticsUploadConfigured: Boolean,
    experiencePlanStore: ExperiencePlanStore,
    attemptedAutoUploadFingerprints: MutableSet<String>,
    hasCrashLogState: MutableState<Boolean>,
    incidentUploadAllowedState: MutableState<Boolean>,
    activity: MainActivity,
    scope: CoroutineScope,
    diagnosticsUploadInFlightState: MutableState<Boolean>,
    diagnosticsUploadSummaryState: MutableState<String?>,
    showClearUploadedLogsDialogState: MutableState<Boolean>,
    analysisCacheSettingsStore: AnalysisCacheSettingsStore,
    analysisCacheLimitPresetState: MutableState<AnalysisCacheSettingsStore.Companion.LimitPreset>,
    analysisCacheLimitBytesState: MutableLongState,
    halfAvailableApproxBytesState: MutableLongState,
    analysisCacheUsageBytesState: MutableLongState,
    diagnosticUsageBytesState: MutableLongState,
    currentCrashFingerprintState: MutableState<String?>,
    generatedClipSummaryState: MutableState<GeneratedClipSummary>
) {
    // A disabled diagnostics entry stops the function before any state is read.
    if (!diagnosticsEntryEnabled) return
    val hasCrashLog = readHasCrashLog(hasCrashLogState)
    val incidentUploadAllowed = readIncidentUploadAllowed(incidentUploadAllowedState)
    // Each of the three conditions must hold. If any one of them is false, nothing is uploaded.
    if (!hasCrashLog || !incidentUploadAllowed || !diagnosticsUploadConfigured) return
    // A null fingerprint means there is no crash to identify, so the function stops there.
    val fingerprint = FileLog.currentCrashFingerprint() ?: return
    // The plan store keeps the last uploaded fingerprint, so a crash that has already been sent is
    // not uploaded again.
    if (experiencePlanStore.lastUploadedCrashFingerprint() == fingerprint) return
    // add returns false if the fingerprint is already in the set. The fingerprint is recorded
    // before the upload starts, so while the same set is passed in, each fingerprint is tried at
    // most once, even if that upload fails.
    if (!attemptedAutoUploadFingerprints.add(fingerprint)) return
    // Not user-initiated: no toast when upload is unavailable and no offer to clear the logs.
    uploadDiagnosticsNow(
        diagnosticsUploadConfigured = diagnosticsUploadConfigured,
        activity = activity,
        scope = scope,
        diagnosticsUploadInFlight = diagnosticsUploadInFlightState,
        experiencePlanStore = experiencePlanStore,
        diagnosticsUploadSummary = diagnosticsUploadSummaryState,
        showClearUploadedLogsDialog = showClearUploadedLogsDialogState,
        attemptedAutoUploadFingerprints = attemptedAutoUploadFingerprints,
        analysisCacheSettingsStore = analysisCacheSettingsStore,
        analysisCacheLimitPreset = analysisCacheLimitPresetState,
        analysisCacheLimitBytes = analysisCacheLimitBytesState,
        halfAvailableApproxBytes = halfAvailableApproxBytesState,
        analysisCacheUsageBytes = analysisCacheUsageBytesState,
        diagnosticUsageBytes = diagnosticUsageBytesState,
        hasCrashLog = hasCrashLogState,
        currentCrashFingerprint = currentCrashFingerprintState,
        generatedClipSummary = generatedClipSummaryState,
        userInitiated = false
    )
}
