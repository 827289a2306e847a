/*
 * Password lookup result holding a password, its source and the matched SSID, defaulting to no
 * password and source NONE.
 */
package com.ixrotra.actionmoments.camera

internal data class ResolvedCameraWifiCredential(
    val password: String? = null,
    val source: CameraWifiCredentialSource = CameraWifiCredentialSource.NONE,
    val matchedSsid: String? = null,
)
