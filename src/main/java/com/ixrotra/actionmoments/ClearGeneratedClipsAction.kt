/*
 * Packages a no-argument callback that sets the clearing flag at once and then runs
 * clearGeneratedClipsNow in a coroutine on the supplied scope. The activity, the launcher for
 * system IntentSender requests, the cache settings store and the Compose states for cache limits,
 * storage usage, crash-log status, diagnostics upload summary and generated-clip summary are all
 * forwarded unchanged for that routine to use. The scope itself is forwarded too.
 */
package com.ixrotra.actionmoments

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Apart from the clearing flag, which invoke sets to true, this class never reads or writes any
 * field; each one exists only to be passed on.
 */
internal class ClearGeneratedClipsAction(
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
    private val currentCrashFingerprintState: MutableState<String?>,
    private val diagnosticsUploadSummaryState: MutableState<String?>,
    private val generatedClipSummaryState: MutableState<GeneratedClipSummary>
) : () -> Unit {
    override fun invoke() {
        // Named arguments guard against swapping the many same-typed long states, since the
        // compiler would not catch a mix-up. The flag stays set until the clearing (or the
        // system delete request it starts) finishes.
        clearingGeneratedClipsState.value = true
        // invoke returns right after launching, and the clearing work then runs on the scope's
        // dispatcher and is cancelled if that scope is cancelled.
        scope.launch {
            // The launcher is passed in so the routine can start a system request. That request's
            // ActivityResult comes back through the launcher's callback, not through this
            // coroutine.
            clearGeneratedClipsNow(
                activity = activity,
                clearGeneratedClipsLauncher = clearGeneratedClipsLauncher,
                clearingGeneratedClips = clearingGeneratedClipsState,
                analysisCacheSettingsStore = analysisCacheSettingsStore,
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
    }
}
