/*
 * Exposes a Compose MutableState of CandidateShortClipOption as a no-argument function returning
 * its value.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.processing.CandidateShortClipOption

class CandidateShortClipOptionGetter(
    private val candidateShortClipOption: MutableState<CandidateShortClipOption>,
) : () -> CandidateShortClipOption {
    override fun invoke(): CandidateShortClipOption {
        // Reads at call time, so later writes show.
        return candidateShortClipOption.value
    }
}
