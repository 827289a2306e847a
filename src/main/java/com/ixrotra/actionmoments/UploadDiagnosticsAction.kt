/*
 * Packages a manual diagnostics upload as a no-argument callback. It captures whether upload is
 * configured, the activity and coroutine scope, the in-flight flag, the experience plan store, the
 * set of fingerprints already tried automatically, and the cache and diagnostics state holders,
 * then passes them all to uploadDiagnosticsNow. attemptedAutoUploadFingerprints and the state
 * holders are the same instances used elsewhere, so changes made during the upload are visible to
 * other code that reads them.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import com.ixrotra.actionmoments.util.ExperiencePlanStore

import kotlinx.coroutines.CoroutineScope

/**
 * diagnosticsUploadConfigured is fixed when the action is built, so picking up a configuration
 * change takes a new instance rather than a later read.
 */
internal class UploadDiagnosticsAction(
    private val diagnosticsUploadConfigured: Boolean,
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val diagnosticsUploadInFlight: androidx.compose.runtime.MutableState<Boolean>,
    private val experiencePlanStore: ExperiencePlanStore,
    private val diagnosticsUploadSummary: androidx.compose.runtime.MutableState<String?>,
    private val showClearUploadedLogsDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val attemptedAutoUploadFingerprints: MutableSet<String>,
    private val analysisCacheSettingsStore: AnalysisCacheSettingsStore,
    private val analysisCacheLimitPreset: androidx.compose.runtime.MutableState<AnalysisCacheSettingsStore.Companion.LimitPreset>,
    private val analysisCacheLimitBytes: androidx.compose.runtime.MutableLongState,
    private val halfAvailableApproxBytes: androidx.compose.runtime.MutableLongState,
    private val analysisCacheUsageBytes: androidx.compose.runtime.MutableLongState,
    private val diagnosticUsageBytes: androidx.compose.runtime.MutableLongState,
    private val hasCrashLog: androidx.compose.runtime.MutableState<Boolean>,
    private val currentCrashFingerprint: androidx.compose.runtime.MutableState<String?>,
    private val generatedClipSummary: androidx.compose.runtime.MutableState<GeneratedClipSummary>
) : () -> Unit {
    override fun invoke() {
    // userInitiated is hard-coded to true, so every call made through this action reaches
    // uploadDiagnosticsNow marked as a user request.
    uploadDiagnosticsNow(
        diagnosticsUploadConfigured = diagnosticsUploadConfigured,
        activity = activity,
        scope = scope,
        diagnosticsUploadInFlight = diagnosticsUploadInFlight,
        experiencePlanStore = experiencePlanStore,
        diagnosticsUploadSummary = diagnosticsUploadSummary,
        showClearUploadedLogsDialog = showClearUploadedLogsDialog,
        attemptedAutoUploadFingerprints = attemptedAutoUploadFingerprints,
        analysisCacheSettingsStore = analysisCacheSettingsStore,
        analysisCacheLimitPreset = analysisCacheLimitPreset,
        analysisCacheLimitBytes = analysisCacheLimitBytes,
        halfAvailableApproxBytes = halfAvailableApproxBytes,
        analysisCacheUsageBytes = analysisCacheUsageBytes,
        diagnosticUsageBytes = diagnosticUsageBytes,
        hasCrashLog = hasCrashLog,
        currentCrashFingerprint = currentCrashFingerprint,
        generatedClipSummary = generatedClipSummary,
        userInitiated = true
    )
    }
}
