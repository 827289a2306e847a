/*
 * Responds to the experience plan switch by bringing the on-screen state, the stored enrolment and
 * extended file logging in line with the new value, then recalculating the settings usage figures.
 * Turning enrolment off also turns off incident upload in both the UI state and the store, and
 * clears the stored last uploaded crash fingerprint. Leaving the plan therefore leaves incident
 * upload off as well.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import com.ixrotra.actionmoments.util.ExperiencePlanStore
import com.ixrotra.actionmoments.util.FileLog

import kotlinx.coroutines.CoroutineScope

internal class ExperiencePlanToggleListener(
    private val experiencePlanStore: ExperiencePlanStore,
    private val experiencePlanEnabled: androidx.compose.runtime.MutableState<Boolean>,
    private val incidentUploadAllowed: androidx.compose.runtime.MutableState<Boolean>,
    private val analysisCacheSettingsStore: AnalysisCacheSettingsStore,
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val analysisCacheLimitPreset: androidx.compose.runtime.MutableState<AnalysisCacheSettingsStore.Companion.LimitPreset>,
    private val analysisCacheLimitBytes: androidx.compose.runtime.MutableLongState,
    private val halfAvailableApproxBytes: androidx.compose.runtime.MutableLongState,
    private val analysisCacheUsageBytes: androidx.compose.runtime.MutableLongState,
    private val diagnosticUsageBytes: androidx.compose.runtime.MutableLongState,
    private val hasCrashLog: androidx.compose.runtime.MutableState<Boolean>,
    private val currentCrashFingerprint: androidx.compose.runtime.MutableState<String?>,
    private val diagnosticsUploadSummary: androidx.compose.runtime.MutableState<String?>,
    private val generatedClipSummary: androidx.compose.runtime.MutableState<GeneratedClipSummary>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
    MainActivity.setExperiencePlanEnabled(experiencePlanEnabled, enabled)
    experiencePlanStore.setEnrolled(enabled)
    // Turning the plan on leaves the incident upload choice as it was; only turning it off resets
    // that choice and clears the stored fingerprint along with it.
    if (!enabled) {
        MainActivity.setIncidentUploadAllowed(incidentUploadAllowed, false)
        experiencePlanStore.setIncidentUploadAllowed(false)
        experiencePlanStore.setLastUploadedCrashFingerprint(null)
    }
    // Extended logging is switched on and off together with enrolment.
    FileLog.setExtendedLoggingEnabled(enabled)
    // The refresh runs last, so the usage and diagnostics figures are read only after the
    // enrolment, incident and logging changes above have been made.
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
        generatedClipSummary = generatedClipSummary
    )
    }
}
