/*
 * Wraps MainActivity.openRemoteCameraEntry as a no-argument action, forwarding the lock flag,
 * session and nullable premium prompt state.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason

private class RemoteCameraEntryAction(
    private val isRemoteCameraLocked: Boolean,
    private val remoteCameraSession: RemoteCameraSession,
    private val premiumUnlockPrompt: MutableState<PremiumUnlockPromptReason?>
) : () -> Unit {
    override fun invoke() {
        MainActivity.openRemoteCameraEntry(isRemoteCameraLocked, remoteCameraSession, premiumUnlockPrompt)
    }
}
