/*
 * Asks the detector to start a Wi-Fi scan and returns its Boolean result.
 */
package com.ixrotra.actionmoments.camera

internal class RequestedFreshWifiScan(
    private val session: RemoteCameraSession,
) {
    suspend operator fun invoke(): Boolean = SupportedCameraWifiDetector.requestScan(session.activity)
}
