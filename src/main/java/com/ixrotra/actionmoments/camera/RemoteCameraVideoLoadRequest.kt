/*
 * Inputs for loading one camera's video list into the dialog.
 */
package com.ixrotra.actionmoments.camera

data class RemoteCameraVideoLoadRequest(
    val currentSsid: String?,
    val cameraDisplayName: String,
    val hasUnsupportedCameraWifi: Boolean = false,
    val currentKind: CameraWifiKind? = null,
)
