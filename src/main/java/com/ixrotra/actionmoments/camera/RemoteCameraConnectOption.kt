/*
 * Describes one connection choice for a camera; only the display name is required.
 */
package com.ixrotra.actionmoments.camera

/**
 * The defaults describe a connectable system Wi-Fi option with no device address or status text.
 */
data class RemoteCameraConnectOption(
    val ssid: String? = null,
    val bssid: String? = null,
    val cameraDisplayName: String,
    val isSecureNetwork: Boolean = false,
    val connectMode: RemoteCameraConnectMode = RemoteCameraConnectMode.WIFI_SYSTEM,
    val bleDeviceAddress: String? = null,
    val availability: RemoteCameraOptionAvailability = RemoteCameraOptionAvailability.CONNECTABLE,
    val statusText: String? = null
)
