/*
 * Result of a BLE Wi-Fi lookup, where each field other than cameraName defaults to null.
 */
package com.ixrotra.actionmoments.camera

data class RemoteCameraBleAccessResult(
    val cameraName: String,
    val ssid: String? = null,
    val password: String? = null,
    val missingWifiMessage: String? = null
)
