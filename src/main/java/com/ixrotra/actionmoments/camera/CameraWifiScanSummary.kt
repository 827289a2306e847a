package com.ixrotra.actionmoments.camera

/**
 * One Wi-Fi scan: the current network and its kind, the nearby networks and the camera targets
 * among them. The defaults mean nothing was seen.
 */
data class CameraWifiScanSummary(
    val currentKind: CameraWifiKind? = null,
    val currentSsid: String? = null,
    val rememberedCameraSsid: String? = null,
    val rememberedCameraBssid: String? = null,
    val nearbyWifiCount: Int = 0,
    val nearbySsids: List<String> = emptyList(),
    val nearbyCameraTargets: List<NearbyCameraTarget> = emptyList(),
    val firstDetectedDirectSsid: String? = null,
    val firstDetectedExportSsid: String? = null,
) {
    /**
     * Derived from nearbyCameraTargets, never stored; nearbyWifiCount is a separate field and need
     * not equal nearbySsids.size.
     */
    val nearbyCameraCount: Int get() = nearbyCameraTargets.size
    val isDirectSupportedConnected: Boolean get() = currentKind == CameraWifiKind.DIRECT_SUPPORTED
    /**
     * A null currentKind makes both of these checks false.
     */
    val hasUnsupportedCameraWifi: Boolean get() = currentKind == CameraWifiKind.UNSUPPORTED_EXPORT_ONLY
}
