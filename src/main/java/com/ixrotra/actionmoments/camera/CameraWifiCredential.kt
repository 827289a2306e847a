package com.ixrotra.actionmoments.camera

/**
 * Saved camera Wi-Fi login, with the time it last worked.
 */
data class CameraWifiCredential(
    val ssid: String,
    val cameraDisplayName: String,
    val password: String,
    val lastVerifiedAtEpochMs: Long
)
