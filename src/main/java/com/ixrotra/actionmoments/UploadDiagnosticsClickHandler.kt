/*
 * Binds every input of a manual diagnostics upload into a no-argument click handler, so the button
 * only has to call invoke(). The handler holds references to shared Compose state and to the
 * caller's set of attempted auto-upload fingerprints. Nothing is copied, so any change
 * uploadDiagnosticsNow makes to these objects is seen by every other holder of the same instances.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import com.ixrotra.actionmoments.util.ExperiencePlanStore

import kotlinx.coroutines.CoroutineScope

/**
 * diagnosticsUploadConfigured is a plain Boolean captured at construction. A handler built before
 * the configuration changes keeps the old value until it is rebuilt. The state holders, by
 * contrast, are read live through their references. That includes diagnosticsUploadInFlight, whose
 * current value is whatever the shared holder holds when the click happens.
 */
internal class UploadDiagnosticsClickHandler(
    private val diagnosticsUploadConfigured: Boolean,
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val diagnosticsUploadInFlight: MutableState<Boolean>,
    private val experiencePlanStore: ExperiencePlanStore,
    private val diagnosticsUploadSummary: MutableState<String?>,
    private val showClearUploadedLogsDialog: MutableState<Boolean>,
    private val attemptedAutoUploadFingerprints: MutableSet<String>,
    private val analysisCacheSettingsStore: AnalysisCacheSettingsStore,
    private val analysisCacheLimitPreset: MutableState<AnalysisCacheSettingsStore.Companion.LimitPreset>,
    private val analysisCacheLimitBytes: MutableLongState,
    private val halfAvailableApproxBytes: MutableLongState,
    private val analysisCacheUsageBytes: MutableLongState,
    private val diagnosticUsageBytes: MutableLongState,
    private val hasCrashLog: MutableState<Boolean>,
    private val currentCrashFingerprint: MutableState<String?>,
    private val generatedClipSummary: MutableState<GeneratedClipSummary>,
) : () -> Unit {
    /**
     * Always passes userInitiated = true, so a manual upload always includes the user log; the
     * other arguments are handed through unchanged.
     */
    override fun invoke() = uploadDiagnosticsNow(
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
                            userInitiated = true,
                        )
}
