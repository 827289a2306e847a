/*
 * Zero-argument action that asks MainActivity.setPremiumUnlockPrompt to set the held prompt state
 * to the REMOTE_CAMERA reason.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason

class SetRemoteCameraPromptAction(
    private val premiumUnlockPrompt: MutableState<PremiumUnlockPromptReason?>,
) : () -> Unit {
    override fun invoke() {
        MainActivity.setPremiumUnlockPrompt(premiumUnlockPrompt, PremiumUnlockPromptReason.REMOTE_CAMERA)
    }
}
