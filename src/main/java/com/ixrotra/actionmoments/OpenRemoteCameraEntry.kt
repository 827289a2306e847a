package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason

/**
 * The camera entry: while the remote camera is locked it raises the REMOTE_CAMERA unlock prompt,
 * otherwise it opens the camera dialog with a fresh discovery.
 */
internal fun openRemoteCameraEntry(
    isRemoteCameraLocked: Boolean,
    remoteCameraSession: RemoteCameraSession,
    premiumUnlockPrompt: MutableState<PremiumUnlockPromptReason?>,
) {
    // The lock is checked first, so a locked camera never starts discovery and only raises the
    // unlock prompt.
    if (isRemoteCameraLocked) {
        SetRemoteCameraPromptAction(premiumUnlockPrompt)()
    } else {
        OpenRemoteCameraAction(remoteCameraSession)()
    }
}
