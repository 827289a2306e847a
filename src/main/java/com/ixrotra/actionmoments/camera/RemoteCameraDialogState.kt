/*
 * Captures what the remote camera dialog shows as one immutable value: visibility, loading, videos
 * with selected and playing IDs, connection status, remembered network identity, connect options
 * and nearby counts.
 */
package com.ixrotra.actionmoments.camera

/**
 * A default instance is hidden, idle, disconnected, without videos or message, with zero nearby
 * counts and only the connection checklist shown; fields are vals, so changes use copy.
 */
data class RemoteCameraDialogState(
    val visible: Boolean = false,
    val loading: Boolean = false,
    val videos: List<CameraVideoItem> = emptyList(),
    val connectionState: RemoteCameraConnectionState = RemoteCameraConnectionState.DISCONNECTED,
    val cameraDisplayName: String? = null,
    val rememberedCameraSsid: String? = null,
    val rememberedCameraBssid: String? = null,
    val connectableCameras: List<RemoteCameraConnectOption> = emptyList(),
    val selectedVideoId: String? = null,
    val playingVideoId: String? = null,
    val message: String? = null,
    val nearbyWifiCount: Int = 0,
    val nearbyCameraCount: Int = 0,
    val showScanningIndicator: Boolean = false,
    val showConnectionChecklist: Boolean = true,
    val showWifiAction: Boolean = false
)
