/*
 * Clears the local diagnostic files and the stored last uploaded crash fingerprint, confirms with
 * a short toast, and then hands all the settings states to refreshSettingsUsage so the screen
 * reads its figures again.
 */
package com.ixrotra.actionmoments

import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import com.ixrotra.actionmoments.util.ExperiencePlanStore
import com.ixrotra.actionmoments.util.FileLog
import kotlinx.coroutines.CoroutineScope

/**
 * Empties the local logs (the live log, archives, crash snapshot and incidents), forgets the last
 * uploaded crash, then refreshes the figures the settings screen shows.
 */
internal fun clearLogsNow(
    experiencePlanStore: ExperiencePlanStore,
    activity: MainActivity,
    analysisCacheSettingsStore: AnalysisCacheSettingsStore,
    scope: CoroutineScope,
    analysisCacheLimitPresetState: MutableState<AnalysisCacheSettingsStore.Companion.LimitPreset>,
    analysisCacheLimitBytesState: MutableLongState,
    halfAvailableApproxBytesState: MutableLongState,
    analysisCacheUsageBytesState: MutableLongState,
    diagnosticUsageBytesState: MutableLongState,
    hasCrashLogState: MutableState<Boolean>,
    currentCrashFingerprintState: MutableState<String?>,
    diagnosticsUploadSummaryState: MutableState<String?>,
    generatedClipSummaryState: MutableState<GeneratedClipSummary>
) {
    // Clearing comes before the refresh, so the diagnostic usage and crash-log figures read below
    // already reflect the emptied files.
    FileLog.clearDiagnosticArtifacts()
    // Null drops the record of which crash was uploaded last, since the crash logs it referred to
    // are gone.
    experiencePlanStore.setLastUploadedCrashFingerprint(null)
    Toast.makeText(activity, activity.getString(R.string.toast_settings_logs_cleared), Toast.LENGTH_SHORT).show()
    // This runs last, so the states it fills see both the cleared files and the forgotten
    // fingerprint; the activity doubles as the Context.
    refreshSettingsUsage(
        analysisCacheSettingsStore = analysisCacheSettingsStore,
        context = activity,
        scope = scope,
        analysisCacheLimitPreset = analysisCacheLimitPresetState,
        analysisCacheLimitBytes = analysisCacheLimitBytesState,
        halfAvailableApproxBytes = halfAvailableApproxBytesState,
        analysisCacheUsageBytes = analysisCacheUsageBytesState,
        diagnosticUsageBytes = diagnosticUsageBytesState,
        hasCrashLog = hasCrashLogState,
        currentCrashFingerprint = currentCrashFingerprintState,
        diagnosticsUploadSummary = diagnosticsUploadSummaryState,
        generatedClipSummary = generatedClipSummaryState
    )
}
