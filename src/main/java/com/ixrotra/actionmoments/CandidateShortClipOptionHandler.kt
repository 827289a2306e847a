/*
 * Saves the chosen candidate short clip option: Compose state first, then option.preferenceValue
 * under the candidate_short_clip_option key.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.processing.CandidateShortClipOption

internal class CandidateShortClipOptionHandler(
    private val prefs: SharedPreferences,
    private val candidateShortClipOption: MutableState<CandidateShortClipOption>,
) : (CandidateShortClipOption) -> Unit {
    override fun invoke(option: CandidateShortClipOption) {
        candidateShortClipOption.value = option
        // apply() writes to disk in the background, so the state changes at once but the stored
        // value may lag.
        prefs.edit()
            .putString("candidate_short_clip_option", option.preferenceValue)
            .apply()
    }
}
