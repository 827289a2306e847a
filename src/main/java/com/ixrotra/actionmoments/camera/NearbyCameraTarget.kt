/*
 * Wi-Fi target for a nearby camera, with an optional BSSID and open by default.
 */
package com.ixrotra.actionmoments.camera

data class NearbyCameraTarget(
    val ssid: String,
    val bssid: String? = null,
    val cameraDisplayName: String,
    val isSecure: Boolean = false
)
