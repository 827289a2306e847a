package com.ixrotra.actionmoments.camera

/**
 * What a camera Wi-Fi network allows: direct media access, or export through the camera's own app only.
 */
enum class CameraWifiKind {
    /**
     * Only this kind makes isDirectSupportedConnected true in CameraWifiScanSummary.
     */
    DIRECT_SUPPORTED,
    UNSUPPORTED_EXPORT_ONLY
}
