/*
 * Summary of one scan: camera flags for the current network, connectable options, and camera names
 * still waiting on BLE.
 */
package com.ixrotra.actionmoments.camera

data class RemoteCameraScanInterpretation(
    val isConnectedToProvisionedGoPro: Boolean,
    val isConnectedToRecognizedCamera: Boolean,
    val limitedConnectableCameras: List<RemoteCameraConnectOption>,
    val connectableCameraName: String?,
    val waitingBleCameraNames: List<String> = emptyList(),
)
