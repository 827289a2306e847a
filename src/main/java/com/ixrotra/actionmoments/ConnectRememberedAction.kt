/*
 * Adapts the remote camera session's remembered-connection call to a one-argument callback,
 * forwarding the chosen camera option unchanged.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.RemoteCameraConnectOption
import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class ConnectRememberedAction(
    private val remoteCameraSession: RemoteCameraSession
) : (RemoteCameraConnectOption) -> Unit {
    override fun invoke(cameraOption: RemoteCameraConnectOption) {
        remoteCameraSession.connectRemembered(cameraOption)
    }
}
