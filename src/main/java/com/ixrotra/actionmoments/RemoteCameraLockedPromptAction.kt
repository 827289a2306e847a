/*
 * Sets the premium unlock prompt reason to remote camera, overwriting any reason already stored in
 * the state.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason

private class RemoteCameraLockedPromptAction(
    private val premiumUnlockPrompt: MutableState<PremiumUnlockPromptReason>
) : () -> Unit {
    override fun invoke() {
        premiumUnlockPrompt.value = PremiumUnlockPromptReason.REMOTE_CAMERA
    }
}
