/*
 * Sends a heartbeat through the brand router with the given connected SSID and the pending SSID
 * read from coordinator state at call time.
 */
package com.ixrotra.actionmoments.camera

internal class HeartbeatSend(
    private val session: RemoteCameraSession,
    private val currentConnectedSsid: String?,
) {
    suspend operator fun invoke() {
        session.remoteCameraBrandRouter.sendHeartbeat(
            currentConnectedSsid,
            session.coordinatorState.pendingGoProWifiSsid,
        )
    }
}
