package com.ixrotra.actionmoments

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every state that clearing generated clips touches, because the cache limit, usage figures,
 * diagnostics and clip summary are all refreshed afterwards. The launcher is passed so that a
 * system confirmation via an intent sender can be shown when deletion needs user consent. The
 * clearing flag lets the UI block repeated taps while work runs in the scope.
 */
private class ClearGeneratedClipsAction(
    private val scope: CoroutineScope,
    private val clearingGeneratedClipsState: MutableState<Boolean>,
    private val activity: MainActivity,
    private val clearGeneratedClipsLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val analysisCacheSettingsStore: AnalysisCacheSettingsStore,
    private val analysisCacheLimitPresetState: MutableState<AnalysisCacheSettingsStore.Companion.LimitPreset>,
    private val analysisCacheLimitBytesState: MutableLongState,
    private val halfAvailableApproxBytesState: MutableLongState,
    private val analysisCacheUsageBytesState: MutableLongState,
    private val diagnosticUsageBytesState: MutableLongState,
    private val hasCrashLogState: MutableState<Boolean>,
    private val currentCrashFingerprintState: MutableState<String>,
    private val diagnosticsUploadSummaryState: MutableState<String>,
    private val generatedClipSummaryState: MutableState<GeneratedClipSummary>
) : () -> Unit {
    override fun invoke() {
        // Named arguments guard against swapping the many same-typed long states, since the
        // compiler would not catch a mix-up.
        clearGeneratedClipsNow(
            scope = scope,
            clearingGeneratedClipsState = clearingGeneratedClipsState,
            activity = activity,
            clearGeneratedClipsLauncher = clearGeneratedClipsLauncher,
            analysisCacheSettingsStore = analysisCacheSettingsStore,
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
