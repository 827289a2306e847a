/*
 * Finishes clearing generated clips once the system delete-consent screen returns. It resets the
 * clearing flag, then recomputes the settings usage figures through refreshSettingsUsage. It shows
 * the all-cleared toast only when the user approved. It is the result callback for the delete
 * request that clearGeneratedClipsNow launches when some clips remain that the app could not
 * delete itself. It takes the same set of Compose state holders as that function, so both paths
 * update the same kinds of settings values.
 */
package com.ixrotra.actionmoments

import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import kotlinx.coroutines.CoroutineScope

internal class ClearGeneratedClipsLauncherCallback(
    private val activity: MainActivity,
    private val clearingGeneratedClips: MutableState<Boolean>,
    private val analysisCacheSettingsStore: AnalysisCacheSettingsStore,
    private val scope: CoroutineScope,
    private val analysisCacheLimitPreset: MutableState<AnalysisCacheSettingsStore.Companion.LimitPreset>,
    private val analysisCacheLimitBytes: MutableLongState,
    private val halfAvailableApproxBytes: MutableLongState,
    private val analysisCacheUsageBytes: MutableLongState,
    private val diagnosticUsageBytes: MutableLongState,
    private val hasCrashLog: MutableState<Boolean>,
    private val currentCrashFingerprint: MutableState<String?>,
    private val diagnosticsUploadSummary: MutableState<String?>,
    private val generatedClipSummary: MutableState<GeneratedClipSummary>
) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        // The flag is reset before anything else, so the UI leaves its clearing state even when
        // the user cancels the consent screen.
        clearingGeneratedClips.value = false
        // The refresh runs for every result code, so the usage figures are recomputed after a
        // cancel as well as after approval.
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
        // Only the toast depends on RESULT_OK; a cancel ends silently, after the refresh above.
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            Toast.makeText(
                activity,
                activity.getString(R.string.toast_settings_generated_clips_cleared_all),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
