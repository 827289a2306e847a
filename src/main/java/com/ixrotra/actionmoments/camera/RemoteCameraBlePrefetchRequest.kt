/*
 * Bundles a connect mode with the device it applies to.
 */
package com.ixrotra.actionmoments.camera

data class RemoteCameraBlePrefetchRequest(
    val connectMode: RemoteCameraConnectMode,
    val device: RemoteCameraBleDevice
)
