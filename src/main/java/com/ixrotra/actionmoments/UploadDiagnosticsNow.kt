/*
 * Runs at most one diagnostics upload at a time. An in-flight flag blocks overlapping calls, and
 * the upload runs in a coroutine on the given scope. Its outcome is written to FileLog's upload
 * context and shown as a toast. After either outcome the settings usage figures are recomputed so
 * the summary matches the new context.
 */
package com.ixrotra.actionmoments

import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import com.ixrotra.actionmoments.util.DIAGNOSTICS_UPLOAD_CONTEXT_SECTION
import com.ixrotra.actionmoments.util.ExperiencePlanStore
import com.ixrotra.actionmoments.util.FileLog
import com.ixrotra.actionmoments.util.buildDiagnosticsUploadContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Uploads the diagnostics bundle, manually ([userInitiated]) or for a new crash. The outcome is
 * kept as FileLog's upload context, from which the settings summary is rebuilt; a successful
 * upload records the crash fingerprint it carried, and a manual one then offers to clear the
 * local logs.
 */
internal fun uploadDiagnosticsNow(
    diagnosticsUploadConfigured: Boolean,
    activity: MainActivity,
    scope: CoroutineScope,
    diagnosticsUploadInFlight: MutableState<Boolean>,
    experiencePlanStore: ExperiencePlanStore,
    diagnosticsUploadSummary: MutableState<String?>,
    showClearUploadedLogsDialog: MutableState<Boolean>,
    attemptedAutoUploadFingerprints: MutableSet<String>,
    analysisCacheSettingsStore: AnalysisCacheSettingsStore,
    analysisCacheLimitPreset: MutableState<AnalysisCacheSettingsStore.Companion.LimitPreset>,
    analysisCacheLimitBytes: MutableLongState,
    halfAvailableApproxBytes: MutableLongState,
    analysisCacheUsageBytes: MutableLongState,
    diagnosticUsageBytes: MutableLongState,
    hasCrashLog: MutableState<Boolean>,
    currentCrashFingerprint: MutableState<String?>,
    generatedClipSummary: MutableState<GeneratedClipSummary>,
    userInitiated: Boolean,
) {
    // When uploads are not configured, only a manual request gets a toast; an automatic call
    // returns silently.
    if (!diagnosticsUploadConfigured) {
        if (userInitiated) {
            Toast.makeText(activity, activity.getString(R.string.toast_upload_diagnostics_unavailable), Toast.LENGTH_SHORT).show()
        }
        return
    }
    // The flag is checked and set before launching, so a second request while an upload runs is
    // ignored rather than queued.
    if (diagnosticsUploadInFlight.value) return
    diagnosticsUploadInFlight.value = true
    // The fingerprint is read before the coroutine starts, so a success records the crash that was
    // current when the upload was requested, even if another crash is logged meanwhile. It is null
    // when there is no current crash, and then nothing is recorded.
    val fingerprint = FileLog.currentCrashFingerprint()
    scope.launch {
        val result = uploadDiagnosticsResult(activity)
        // The flag is cleared as soon as a result arrives, in both the success and the failure
        // case.
        diagnosticsUploadInFlight.value = false
        result.onSuccess { receipt ->
            fingerprint?.let {
                // The fingerprint is persisted in the plan store and also added to the in-memory
                // set of attempted auto-upload fingerprints.
                experiencePlanStore.setLastUploadedCrashFingerprint(it)
                attemptedAutoUploadFingerprints.add(it)
            }
            // The receipt is stored with the success context so the rebuilt summary can show it.
            FileLog.updateContext(
                DIAGNOSTICS_UPLOAD_CONTEXT_SECTION,
                buildDiagnosticsUploadContext("success", userInitiated, fingerprint, receipt = receipt)
            )
            Toast.makeText(activity, activity.getString(R.string.toast_upload_diagnostics_success), Toast.LENGTH_SHORT).show()
            // Only a manual upload offers to clear the local logs; an automatic one just shows the
            // toast.
            if (userInitiated) {
                setShowClearUploadedLogsDialog(showClearUploadedLogsDialog, true)
            }
        }.onFailure { error ->
            FileLog.updateContext(
                DIAGNOSTICS_UPLOAD_CONTEXT_SECTION,
                buildDiagnosticsUploadContext("failed", userInitiated, fingerprint, errorMessage = error.message ?: error.javaClass.simpleName)
            )
            // The failure toast stays up longer. The stored error message falls back to the
            // exception's class name when its message is null.
            Toast.makeText(activity, activity.getString(R.string.toast_upload_diagnostics_failed), Toast.LENGTH_LONG).show()
        }
        // This runs after either branch, so the settings summary reflects the upload context just
        // written.
        refreshSettingsUsage(
            analysisCacheSettingsStore = analysisCacheSettingsStore,
            context = activity,
            scope = scope,
            analysisCacheLimitPreset = analysisCacheLimitPreset,
            analysisCacheLimitBytes = analysisCacheLimitBytes,
            halfAvailableApproxBytes = halfAvailableApproxBytes,
            analysisCacheUsageBytes = analysisCacheUsageBytes,
            diagnosticUsageBytes = diagnosticUsageBytes,
            hasCrashLog = hasCrashLog,
            currentCrashFingerprint = currentCrashFingerprint,
            diagnosticsUploadSummary = diagnosticsUploadSummary,
            generatedClipSummary = generatedClipSummary,
        )
    }
}
