/*
 * Camera name with the SSID and password of its Wi-Fi access point.
 */
package com.ixrotra.actionmoments.camera

data class GoProWifiCredentials(
    val cameraName: String,
    val ssid: String,
    val password: String
)
