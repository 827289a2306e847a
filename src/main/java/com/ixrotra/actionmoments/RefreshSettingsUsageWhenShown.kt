/*
 * Recomputes the settings usage figures, but only while the settings screen is shown. When it is
 * hidden, nothing runs and every state holder keeps its current value. showSettings is read once
 * at call time and is not observed, so a refresh on opening needs another call after the flag
 * turns true.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore

import kotlinx.coroutines.CoroutineScope

internal fun refreshSettingsUsageWhenShown(
    showSettings: MutableState<Boolean>,
    analysisCacheSettingsStore: AnalysisCacheSettingsStore,
    activity: MainActivity,
    scope: CoroutineScope,
    analysisCacheLimitPreset: MutableState<AnalysisCacheSettingsStore.Companion.LimitPreset>,
    analysisCacheLimitBytes: MutableLongState,
    halfAvailableApproxBytes: MutableLongState,
    analysisCacheUsageBytes: MutableLongState,
    diagnosticUsageBytes: MutableLongState,
    hasCrashLog: MutableState<Boolean>,
    currentCrashFingerprint: MutableState<String?>,
    diagnosticsUploadSummary: MutableState<String?>,
    generatedClipSummary: MutableState<GeneratedClipSummary>,
) {
    // A false flag returns without touching the cache store and without launching anything on
    // scope.
    if (showSettings.value) {
        // This uses the same arguments as the experience-plan switch refresh, with activity passed
        // as the context.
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
