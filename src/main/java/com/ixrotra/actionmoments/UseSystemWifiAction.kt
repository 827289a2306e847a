/*
 * Callback that asks the remote camera session to use the system Wi-Fi from its password prompt.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class UseSystemWifiAction(
    private val remoteCameraSession: RemoteCameraSession
) : () -> Unit {
    override fun invoke() {
        remoteCameraSession.useSystemWifiFromPasswordPrompt()
    }
}
