/*
 * Lists the ways a camera connection may be started.
 */
package com.ixrotra.actionmoments.camera

enum class RemoteCameraConnectMode {
    WIFI_SYSTEM,
    GOPRO_BLE_WAKE,
    INSTA360_BLE_PROBE
}
