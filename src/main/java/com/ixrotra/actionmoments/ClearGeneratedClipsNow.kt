/*
 * Deletes the app's generated clips on the IO dispatcher and then branches on the outcome. If
 * clips remain that the app could not delete, they are passed to a MediaStore delete request.
 * Otherwise the usage figures are refreshed and a toast reports how many clips were deleted. When
 * the request is launched, the clearing flag stays set and ClearGeneratedClipsLauncherCallback
 * completes the work. An exception from clearGeneratedClips leads to a failure toast and resets
 * the flag, without refreshing usage.
 */
package com.ixrotra.actionmoments

import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.media.clearGeneratedClips
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearGeneratedClipsNow(
    activity: MainActivity,
    clearGeneratedClipsLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    clearingGeneratedClips: MutableState<Boolean>,
    analysisCacheSettingsStore: AnalysisCacheSettingsStore,
    scope: CoroutineScope,
    analysisCacheLimitPreset: MutableState<AnalysisCacheSettingsStore.Companion.LimitPreset>,
    analysisCacheLimitBytes: MutableLongState,
    halfAvailableApproxBytes: MutableLongState,
    analysisCacheUsageBytes: MutableLongState,
    diagnosticUsageBytes: MutableLongState,
    hasCrashLog: MutableState<Boolean>,
    currentCrashFingerprint: MutableState<String?>,
    diagnosticsUploadSummary: MutableState<String?>,
    generatedClipSummary: MutableState<GeneratedClipSummary>
) {
    runCatching {
        // Only the clearing call runs on Dispatchers.IO; the success and failure blocks resume on
        // the caller's dispatcher, where they write state and show toasts.
        withContext(Dispatchers.IO) {
            clearGeneratedClips(activity)
        }
    }.onSuccess { clearResult ->
        // Clips the app could not delete itself need the user's consent via a system delete request.
        if (clearResult.remainingUris.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // createDeleteRequest exists only from API 30 (Build.VERSION_CODES.R), which is why
            // the branch checks the SDK version.
            val deleteRequest = MediaStore.createDeleteRequest(
                activity.contentResolver,
                clearResult.remainingUris
            )
            // launch returns at once, and clearingGeneratedClips stays true until the launcher's
            // callback receives the result.
            clearGeneratedClipsLauncher.launch(
                IntentSenderRequest.Builder(deleteRequest.intentSender).build()
            )
        } else {
            // This branch runs when nothing remains, or on devices below API 30; there, the
            // remaining clips stay on the device and the toast counts only deletedCount.
            clearingGeneratedClips.value = false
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
            Toast.makeText(
                activity,
                activity.getString(
                    if (clearResult.deletedCount > 0) {
                        R.string.toast_settings_generated_clips_cleared
                    } else {
                        R.string.toast_settings_generated_clips_empty
                    },
                    clearResult.deletedCount
                ),
                Toast.LENGTH_SHORT
            ).show()
        }
    }.onFailure { error ->
        clearingGeneratedClips.value = false
        // The toast shows the exception message, or the exception's simple class name when the
        // message is null, and uses the long duration.
        Toast.makeText(
            activity,
            activity.getString(
                R.string.toast_settings_generated_clips_clear_failed,
                error.message ?: error.javaClass.simpleName
            ),
            Toast.LENGTH_LONG
        ).show()
    }
}
