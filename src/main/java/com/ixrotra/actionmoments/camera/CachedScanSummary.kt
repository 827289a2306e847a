/*
 * Runs a supported-camera Wi-Fi scan using the session's activity.
 */
package com.ixrotra.actionmoments.camera

internal class CachedScanSummary(
    private val session: RemoteCameraSession,
) {
    suspend operator fun invoke() = SupportedCameraWifiDetector.scan(session.activity)
}
