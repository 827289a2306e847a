/*
 * Supplies a new Compose state holding a null prompt reason, so each invocation yields a separate,
 * independent state.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason

private object PremiumUnlockPromptStateInit : () -> MutableState<PremiumUnlockPromptReason?> {
    override fun invoke(): MutableState<PremiumUnlockPromptReason?> {
        return mutableStateOf(null)
    }
}
