/*
 * Zero-argument action that forwards its lock flag, remote camera session and premium prompt state
 * to openRemoteCameraEntry.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason

class OpenRemoteCameraEntryAction(
    private val isRemoteCameraLocked: Boolean,
    private val remoteCameraSession: RemoteCameraSession,
    private val premiumUnlockPrompt: MutableState<PremiumUnlockPromptReason?>,
) : () -> Unit {
    override fun invoke() {
        openRemoteCameraEntry(isRemoteCameraLocked, remoteCameraSession, premiumUnlockPrompt)
    }
}
