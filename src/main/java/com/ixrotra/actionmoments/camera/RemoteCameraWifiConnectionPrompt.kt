/*
 * Holds camera Wi-Fi prompt data; fallbackSsids defaults to a one-item list of fallbackSsid when
 * it is set, otherwise empty.
 */
package com.ixrotra.actionmoments.camera

data class RemoteCameraWifiConnectionPrompt(
    val cameraDisplayName: String? = null,
    val fallbackSsid: String? = null,
    val fallbackSsids: List<String> = fallbackSsid?.let(::listOf).orEmpty(),
    val wifiPassword: String? = null,
    val bssid: String? = null,
    val requiresPassword: Boolean = false,
)
