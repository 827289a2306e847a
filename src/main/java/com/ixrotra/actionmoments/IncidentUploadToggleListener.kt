/*
 * Applies the incident upload switch to the UI state and to the stored preference; when upload is
 * turned off, it also clears the stored last uploaded crash fingerprint.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.util.ExperiencePlanStore

internal class IncidentUploadToggleListener(
    private val experiencePlanStore: ExperiencePlanStore,
    private val incidentUploadAllowed: androidx.compose.runtime.MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(allowed: Boolean) {
    MainActivity.setIncidentUploadAllowed(incidentUploadAllowed, allowed)
    experiencePlanStore.setIncidentUploadAllowed(allowed)
    if (!allowed) {
        experiencePlanStore.setLastUploadedCrashFingerprint(null)
    }
    }
}
