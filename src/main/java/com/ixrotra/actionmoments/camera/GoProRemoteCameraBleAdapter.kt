/*
 * Adapts the Bluetooth provisioner to the generic remote-camera Bluetooth interface. Scanning maps
 * each device found to a generic name-and-address record. Fetching Wi-Fi access has the
 * provisioner enable the camera's access point for one address, then repackages its camera name,
 * SSID and password. Messages are read from application-context string resources.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import com.ixrotra.actionmoments.R

class GoProRemoteCameraBleAdapter(
    context: Context,
    private val provisioner: GoProBleWifiProvisioner
) : RemoteCameraBleAdapter {

    private val appContext = context.applicationContext

    override val connectMode: RemoteCameraConnectMode
        get() = RemoteCameraConnectMode.GOPRO_BLE_WAKE

    override suspend fun scanDevices(): List<RemoteCameraBleDevice> {
        return provisioner.scanForGoProDevices().map { device ->
            RemoteCameraBleDevice(
                name = device.name,
                address = device.address
            )
        }
    }

    override fun loadingMessage(cameraDisplayName: String): String {
        return appContext.getString(R.string.ble_gopro_starting)
    }

    override fun failureMessage(error: Throwable): String {
        // The error's own message wins, and the resource text is used only when that message is
        // null.
        return error.message ?: appContext.getString(R.string.ble_gopro_failed)
    }

    override suspend fun fetchWifiAccess(deviceAddress: String): RemoteCameraBleAccessResult {
        val credentials = provisioner.enableWifiAccessPoint(deviceAddress)
        return RemoteCameraBleAccessResult(
            cameraName = credentials.cameraName,
            ssid = credentials.ssid,
            password = credentials.password
        )
    }
}
