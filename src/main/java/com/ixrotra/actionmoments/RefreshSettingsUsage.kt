/*
 * Gathers storage and diagnostics figures for the settings screen and publishes them into Compose
 * state. One coroutine on scope loads the preset and reads four byte counts on the IO dispatcher.
 * It writes those figures along with the crash and upload details, then calls the private helper
 * to load the generated-clip summary on IO as well. All state writes happen on the scope's own
 * dispatcher after each IO block returns.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.camera.ANALYSIS_CACHE_DIR
import com.ixrotra.actionmoments.camera.CameraAnalysisCachePolicy
import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.media.loadGeneratedClipSummary
import com.ixrotra.actionmoments.ui.buildDiagnosticsUploadSummary
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import com.ixrotra.actionmoments.util.DIAGNOSTICS_UPLOAD_CONTEXT_SECTION
import com.ixrotra.actionmoments.util.FileLog
import com.ixrotra.actionmoments.util.parseDiagnosticsUploadContext
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Recomputes what the settings screen shows: the cache preset and its byte limit, half the free
 * space, the analysis-cache and log usage, the crash flag and fingerprint, the last upload's
 * summary and the generated-clip summary. The disk work runs on the IO dispatcher inside [scope].
 */
internal fun refreshSettingsUsage(
    analysisCacheSettingsStore: AnalysisCacheSettingsStore,
    context: MainActivity,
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
    scope.launch {
        val preset = analysisCacheSettingsStore.loadPreset()
        // The four Long results come back as a list and are destructured by position, so their
        // order must match the calls below: limit, half of free space, cache usage, log usage.
        val (limit, halfAvailable, cacheUsage, logUsage) = withContext(Dispatchers.IO) {
            // Halving uses integer division, so 1001 usable bytes gives 500.
            listOf(
                analysisCacheSettingsStore.resolveLimitBytes(preset),
                context.cacheDir.usableSpace / 2L,
                CameraAnalysisCachePolicy.cacheUsageBytes(File(context.cacheDir, ANALYSIS_CACHE_DIR)),
                FileLog.diagnosticUsageBytes()
            )
        }
        // These writes run after withContext returns, so all four figures come from the same IO
        // pass.
        analysisCacheLimitPreset.value = preset
        analysisCacheLimitBytes.longValue = limit
        halfAvailableApproxBytes.longValue = halfAvailable
        analysisCacheUsageBytes.longValue = cacheUsage
        diagnosticUsageBytes.longValue = logUsage
        // The crash flag, fingerprint and upload context are read on the scope's dispatcher, not
        // on IO.
        hasCrashLog.value = FileLog.hasCrashSnapshot()
        currentCrashFingerprint.value = FileLog.currentCrashFingerprint()
        val upload = parseDiagnosticsUploadContext(FileLog.readContext(DIAGNOSTICS_UPLOAD_CONTEXT_SECTION))
        // When parsing yields null, the summary is set to null and any earlier text is cleared.
        diagnosticsUploadSummary.value = upload?.let {
            buildDiagnosticsUploadSummary(context, it.status, it.receipt, it.errorMessage, it.updatedAtMs)
        }
        // Runs last in the same coroutine, so the clip summary updates only after every other
        // figure has been written.
        context.refreshSettingsUsage(generatedClipSummary)
    }
}

/**
 * Loads the generated-clip summary on IO, with the activity as context, and assigns it once
 * loading returns.
 */
private suspend fun MainActivity.refreshSettingsUsage(generatedClipSummary: MutableState<GeneratedClipSummary>) {
    val summary = withContext(Dispatchers.IO) {
        loadGeneratedClipSummary(this@refreshSettingsUsage)
    }
    generatedClipSummary.value = summary
}
