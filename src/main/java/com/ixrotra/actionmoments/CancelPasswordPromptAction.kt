/*
 * Adapts a remote camera session into a no-argument callback that cancels its password prompt.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class CancelPasswordPromptAction(
    private val remoteCameraSession: RemoteCameraSession
) : () -> Unit {
    override fun invoke() {
        remoteCameraSession.cancelPasswordPrompt()
    }
}
