package com.ixrotra.actionmoments.camera

/**
 * Always reports a password as present, even when the initial password is empty.
 */
private fun RemoteCameraPasswordPromptState.toWifiConnectionPrompt(): RemoteCameraWifiConnectionPrompt {
    return RemoteCameraWifiConnectionPrompt(
        cameraDisplayName = cameraDisplayName,
        ssid = ssid,
        ssidCandidates = ssidCandidates,
        bssid = bssid,
        hasPassword = true,
    )
}
