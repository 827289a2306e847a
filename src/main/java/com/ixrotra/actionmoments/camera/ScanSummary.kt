/*
 * Runs a supported-camera Wi-Fi scan with the session's activity.
 */
package com.ixrotra.actionmoments.camera

internal class ScanSummary(
    private val session: RemoteCameraSession,
) {
    suspend operator fun invoke() = SupportedCameraWifiDetector.scan(session.activity)
}
