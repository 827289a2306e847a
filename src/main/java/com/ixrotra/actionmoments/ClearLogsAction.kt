/*
 * Wraps a direct, synchronous call to clearLogsNow as a no-argument callback. It passes along the
 * experience plan store, the activity, the cache settings store, a coroutine scope and the Compose
 * states for cache limits, storage usage, crash-log status, diagnostics upload summary and
 * generated-clip summary. No busy flag is set and no coroutine is launched here; the scope is only
 * forwarded.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import com.ixrotra.actionmoments.util.ExperiencePlanStore
import kotlinx.coroutines.CoroutineScope

/**
 * Holds references only, and no field is read or changed in this class, so the states stay owned
 * by whoever builds the action.
 */
internal class ClearLogsAction(
    private val experiencePlanStore: ExperiencePlanStore,
    private val activity: MainActivity,
    private val analysisCacheSettingsStore: AnalysisCacheSettingsStore,
    private val scope: CoroutineScope,
    private val analysisCacheLimitPresetState: MutableState<AnalysisCacheSettingsStore.Companion.LimitPreset>,
    private val analysisCacheLimitBytesState: MutableLongState,
    private val halfAvailableApproxBytesState: MutableLongState,
    private val analysisCacheUsageBytesState: MutableLongState,
    private val diagnosticUsageBytesState: MutableLongState,
    private val hasCrashLogState: MutableState<Boolean>,
    private val currentCrashFingerprintState: MutableState<String?>,
    private val diagnosticsUploadSummaryState: MutableState<String?>,
    private val generatedClipSummaryState: MutableState<GeneratedClipSummary>
) : () -> Unit {
    override fun invoke() {
        // Runs on the caller's thread, so invoke returns only once clearLogsNow does.
        clearLogsNow(
            experiencePlanStore = experiencePlanStore,
            activity = activity,
            analysisCacheSettingsStore = analysisCacheSettingsStore,
            scope = scope,
            analysisCacheLimitPresetState = analysisCacheLimitPresetState,
            analysisCacheLimitBytesState = analysisCacheLimitBytesState,
            halfAvailableApproxBytesState = halfAvailableApproxBytesState,
            analysisCacheUsageBytesState = analysisCacheUsageBytesState,
            diagnosticUsageBytesState = diagnosticUsageBytesState,
            hasCrashLogState = hasCrashLogState,
            currentCrashFingerprintState = currentCrashFingerprintState,
            diagnosticsUploadSummaryState = diagnosticsUploadSummaryState,
            generatedClipSummaryState = generatedClipSummaryState
        )
    }
}
