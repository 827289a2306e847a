/*
 * Single-argument callback that forwards the entered password string unchanged to the remote
 * camera session's password prompt.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class SubmitPasswordPromptAction(
    private val remoteCameraSession: RemoteCameraSession
) : (String) -> Unit {
    override fun invoke(password: String) {
        remoteCameraSession.submitPasswordPrompt(password)
    }
}
