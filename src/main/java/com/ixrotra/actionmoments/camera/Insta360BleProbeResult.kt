/*
 * BLE probe result: the camera name and an optional SSID, null by default.
 */
package com.ixrotra.actionmoments.camera

data class Insta360BleProbeResult(
    val cameraName: String,
    val ssid: String? = null,
)
