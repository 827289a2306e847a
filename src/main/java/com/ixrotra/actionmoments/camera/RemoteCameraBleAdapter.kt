/*
 * BLE contract that scans for cameras, then fetches Wi-Fi access by address, and supplies loading
 * and failure texts.
 */
package com.ixrotra.actionmoments.camera

interface RemoteCameraBleAdapter {
    val connectMode: RemoteCameraConnectMode
    suspend fun scanDevices(): List<RemoteCameraBleDevice>
    fun loadingMessage(cameraDisplayName: String): String
    fun failureMessage(error: Throwable): String
    suspend fun fetchWifiAccess(deviceAddress: String): RemoteCameraBleAccessResult
}
