/*
 * Submits a password prompt by reissuing the camera Wi-Fi connection request with the entered
 * password.
 */
package com.ixrotra.actionmoments.camera

internal suspend fun RemoteCameraSession.submitPasswordPromptRequest(
    prompt: RemoteCameraPasswordPromptState,
    password: String,
) {
    // The prompt is converted to the Wi-Fi prompt type and the entered password goes in as
    // overridePassword.
    requestCameraWifiConnection(
        prompt = prompt.toWifiConnectionPrompt(),
        overridePassword = password,
    )
}
