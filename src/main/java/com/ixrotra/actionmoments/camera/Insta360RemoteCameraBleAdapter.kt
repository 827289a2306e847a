/*
 * Wraps an Insta360 BLE probe in the generic remote-camera BLE contract. Scan results become
 * RemoteCameraBleDevice entries, and probing one address yields the camera name and SSID. A
 * localized note is added when no SSID came back.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.util.debugLog

class Insta360RemoteCameraBleAdapter(
    context: Context,
    private val probe: Insta360BleWifiProbe
) : RemoteCameraBleAdapter {
    /**
     * Only the application context is kept, and it is used for every string lookup.
     */
    private val appContext = context.applicationContext

    override val connectMode: RemoteCameraConnectMode = RemoteCameraConnectMode.INSTA360_BLE_PROBE

    override suspend fun scanDevices(): List<RemoteCameraBleDevice> {
        return probe.scanForDevices().map { device ->
            debugLog(TAG, "insta ble scan device name=${device.name} address=${device.address}")
            RemoteCameraBleDevice(device.name, device.address)
        }
    }

    override fun loadingMessage(cameraDisplayName: String): String {
        // cameraDisplayName is ignored, so the same Insta360 loading text appears for any camera.
        return appContext.getString(R.string.ble_insta360_reading)
    }

    override fun failureMessage(error: Throwable): String {
        // The exception's own message wins, and the generic failure string is used only when that
        // message is null.
        return error.message ?: appContext.getString(R.string.ble_insta360_failed)
    }

    override suspend fun fetchWifiAccess(deviceAddress: String): RemoteCameraBleAccessResult {
        val result = probe.probeWifiSsid(deviceAddress)
        debugLog(TAG, "insta ble access address=$deviceAddress camera=${result.cameraName} ssid=${result.ssid ?: "-"}")
        // password stays null, and missingWifiMessage is built, naming the camera, only when ssid
        // is null.
        return RemoteCameraBleAccessResult(
            cameraName = result.cameraName,
            ssid = result.ssid,
            missingWifiMessage = if (result.ssid == null) appContext.getString(R.string.ble_no_wifi_name, result.cameraName) else null
        )
    }

    private companion object {
        private const val TAG = "RemoteCameraBle"
    }
}
