/*
 * A confirm button for the clear-logs dialog that closes the dialog and then calls clearLogsNow
 * with the stores, scope and usage-size state it receives, so that the caller's state can reflect
 * the cleanup.
 */
package com.ixrotra.actionmoments

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import com.ixrotra.actionmoments.util.ExperiencePlanStore

import kotlinx.coroutines.CoroutineScope

/**
 * All parameters are handed on to clearLogsNow unchanged; the button reads none of them itself.
 */
@Composable
internal fun ClearLogsButton(
    showClearUploadedLogsDialog: MutableState<Boolean>,
    experiencePlanStore: ExperiencePlanStore,
    activity: MainActivity,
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
    // The dialog flag is set to false before clearLogsNow runs, so the dialog closes as soon as
    // the button is tapped.
    TextButton(
        onClick = {
            setShowClearUploadedLogsDialog(showClearUploadedLogsDialog, false)
            clearLogsNow(
                experiencePlanStore,
                activity,
                analysisCacheSettingsStore,
                scope,
                analysisCacheLimitPreset,
                analysisCacheLimitBytes,
                halfAvailableApproxBytes,
                analysisCacheUsageBytes,
                diagnosticUsageBytes,
                hasCrashLog,
                currentCrashFingerprint,
                diagnosticsUploadSummary,
                generatedClipSummary
            )
        }
    ) { Text(stringResource(R.string.action_clear_local_logs)) }
}
