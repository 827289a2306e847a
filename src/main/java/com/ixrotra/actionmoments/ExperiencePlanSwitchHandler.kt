/*
 * Handles the experience-plan switch. The new choice goes into Compose state and the plan store.
 * Opting out also clears the incident-upload grant and the last-uploaded crash fingerprint.
 * Extended file logging is set to match, and the settings usage figures are recomputed. The
 * refresh runs after the store and logging updates.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import com.ixrotra.actionmoments.util.ExperiencePlanStore
import com.ixrotra.actionmoments.util.FileLog

import kotlinx.coroutines.CoroutineScope

internal class ExperiencePlanSwitchHandler(
    private val experiencePlanStore: ExperiencePlanStore,
    private val experiencePlanEnabled: MutableState<Boolean>,
    private val incidentUploadAllowed: MutableState<Boolean>,
    private val analysisCacheSettingsStore: AnalysisCacheSettingsStore,
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val analysisCacheLimitPreset: MutableState<AnalysisCacheSettingsStore.Companion.LimitPreset>,
    private val analysisCacheLimitBytes: MutableLongState,
    private val halfAvailableApproxBytes: MutableLongState,
    private val analysisCacheUsageBytes: MutableLongState,
    private val diagnosticUsageBytes: MutableLongState,
    private val hasCrashLog: MutableState<Boolean>,
    private val currentCrashFingerprint: MutableState<String?>,
    private val diagnosticsUploadSummary: MutableState<String?>,
    private val generatedClipSummary: MutableState<GeneratedClipSummary>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
                            // The UI state and the stored enrollment always get the same value.
                            experiencePlanEnabled.value = enabled
                            // Opting in does not touch incidentUploadAllowed, so the upload grant
                            // stays false until the user allows it again.
                            experiencePlanStore.setEnrolled(enabled)
                            // Leaving the plan also revokes incident uploads.
                            if (!enabled) {
                                incidentUploadAllowed.value = false
                                experiencePlanStore.setIncidentUploadAllowed(false)
                                // The crash fingerprint is cleared together with the grant, so the
                                // store no longer records any crash as already uploaded.
                                experiencePlanStore.setLastUploadedCrashFingerprint(null)
                            }
                            // Extended logging follows enrollment each time the switch is flipped:
                            // on when enrolled, off when not.
                            FileLog.setExtendedLoggingEnabled(enabled)
                            // Every usage and crash-log state holder is passed in, so
                            // refreshSettingsUsage can recompute them with activity as the
                            // context.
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
