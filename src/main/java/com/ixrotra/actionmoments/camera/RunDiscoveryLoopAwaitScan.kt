package com.ixrotra.actionmoments.camera

/** Waits up to 2.5 s for updated Wi-Fi scan results without requesting a fresh scan. */
internal class RunDiscoveryLoopAwaitScan(
    private val session: RemoteCameraSession,
) {
    /**
     * Returns the detector's result for a 2.5 s wait; passing false means no new scan is requested
     * first.
     */
    suspend operator fun invoke(): Boolean =
        com.ixrotra.actionmoments.camera.SupportedCameraWifiDetector.awaitScanResultsUpdate(
            session.activity,
            2_500L,
            false,
        )
}
