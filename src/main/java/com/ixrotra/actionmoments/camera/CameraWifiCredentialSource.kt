/*
 * Where the Wi-Fi credentials used for a camera came from.
 */
package com.ixrotra.actionmoments.camera

internal enum class CameraWifiCredentialSource {
    NONE,
    BLE,
    SAVED,
    DEFAULT_INSTA360,
    USER_INPUT
}
