/*
 * Callback that dismisses the premium unlock prompt by setting its shared state holder to null.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason

internal class ClearPremiumUnlockPromptAction(
    private val premiumUnlockPrompt: MutableState<PremiumUnlockPromptReason?>
) : () -> Unit {
    override fun invoke() {
        premiumUnlockPrompt.value = null
    }
}
