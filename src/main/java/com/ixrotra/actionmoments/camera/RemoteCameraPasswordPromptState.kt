/*
 * Data for the Wi-Fi password dialog; ssidCandidates defaults to just ssid, and
 * toWifiConnectionPrompt turns it into a connection request.
 */
package com.ixrotra.actionmoments.camera

data class RemoteCameraPasswordPromptState(
    val ssid: String,
    val ssidCandidates: List<String> = listOf(ssid),
    val cameraDisplayName: String? = null,
    val bssid: String? = null,
    val initialPassword: String = "",
    val message: String,
    val helpText: String? = null,
)
