/*
 * Applies a newly chosen cache limit preset. The preset goes into Compose state and the settings
 * store and is turned into a byte budget. The on-disk analysis video cache is then trimmed to that
 * budget, and every state holder is passed to refreshSettingsUsage. Because the class implements
 * the function type, an instance can go wherever a preset callback lambda is expected.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.camera.CameraAnalysisCachePolicy
import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import java.io.File
import kotlinx.coroutines.CoroutineScope

// 单变量缓存额度回调：更新偏好、同步字节值、触发一次缓存修剪，再把最新占用刷新到设置页（入口 MainActivity）。
internal class AnalysisCacheLimitHandler(
    private val analysisCacheSettingsStore: AnalysisCacheSettingsStore,
    private val activity: MainActivity,
    private val analysisCacheLimitPreset: MutableState<AnalysisCacheSettingsStore.Companion.LimitPreset>,
    private val analysisCacheLimitBytes: MutableLongState,
    private val scope: CoroutineScope,
    private val halfAvailableApproxBytes: MutableLongState,
    private val analysisCacheUsageBytes: MutableLongState,
    private val diagnosticUsageBytes: MutableLongState,
    private val hasCrashLog: MutableState<Boolean>,
    private val currentCrashFingerprint: MutableState<String?>,
    private val diagnosticsUploadSummary: MutableState<String?>,
    private val generatedClipSummary: MutableState<GeneratedClipSummary>,
) : (AnalysisCacheSettingsStore.Companion.LimitPreset) -> Unit {
    /**
     * The order is fixed. The byte value is resolved only after the preset is persisted, and
     * trimming reads it back from analysisCacheLimitBytes, so the budget it enforces is the one
     * just stored.
     */
    override fun invoke(preset: AnalysisCacheSettingsStore.Companion.LimitPreset) {
        analysisCacheLimitPreset.value = preset
        analysisCacheSettingsStore.persistPreset(preset)
        analysisCacheLimitBytes.longValue = analysisCacheSettingsStore.resolveLimitBytes(preset)
        // The also block runs mkdirs so the directory exists before trimming, ignores its Boolean
        // result and still yields the same File. Trimming runs before refreshSettingsUsage, so any
        // usage that call measures comes from the trimmed cache.
        CameraAnalysisCachePolicy.trimCacheToBudget(
            File(activity.cacheDir, "analysis-video-cache").also { it.mkdirs() },
            analysisCacheLimitBytes.longValue,
        )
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
