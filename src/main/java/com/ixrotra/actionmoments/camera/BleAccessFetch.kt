/*
 * Asks the BLE adapter for Wi-Fi access to the request's device, by address.
 */
package com.ixrotra.actionmoments.camera

internal class BleAccessFetch(
    private val adapter: RemoteCameraBleAdapter,
    private val request: RemoteCameraBlePrefetchRequest,
) {
    suspend operator fun invoke() = adapter.fetchWifiAccess(request.device.address)
}
