/*
 * Discovers nearby cameras with a timed BLE scan and, for a chosen address, runs one GATT session
 * that switches on the camera's Wi-Fi access point and fetches its credentials. Both public
 * methods check runtime permissions first and wrap Android's callback APIs in
 * suspendCancellableCoroutine, so callers simply suspend. Provisioning is a strict chain of
 * callbacks: connect, discover services, subscribe to the command response, write the AP-on
 * command, wait for its status notification, then read the SSID and then the password. Every
 * failure and the success go through one finish helper, which closes the GATT connection and
 * resumes the coroutine at most once. The whole chain is bounded by a single timeout.
 */
package com.ixrotra.actionmoments.camera

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.ixrotra.actionmoments.R
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Finds GoPro cameras over Bluetooth LE and turns on a camera's Wi-Fi access point: it subscribes to
 * the command responses, sends the "AP on" command and reads the access point's SSID and password.
 */
@SuppressLint("MissingPermission")
class GoProBleWifiProvisioner(context: Context) {

    /**
     * The application context keeps the instance from holding an activity, and it also supplies
     * the string resources for error messages.
     */
    private val appContext = context.applicationContext
    /**
     * This can be null on a device without the Bluetooth service, and both methods treat a missing
     * manager or adapter as absent hardware.
     */
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    /**
     * This main-looper handler times the end of a scan.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Scans for timeoutMs and returns each matching device once, in first-seen order. It returns
     * an empty list when there is no LE scanner, and it throws SecurityException when permissions
     * are missing.
     */
    suspend fun scanForGoProDevices(timeoutMs: Long = 4_000L): List<GoProBleDevice> {
        ensurePermissions()
        val scanner = bluetoothManager?.adapter?.bluetoothLeScanner ?: return emptyList()
        return suspendCancellableCoroutine { continuation ->
            val devices = linkedMapOf<String, GoProBleDevice>()
            // A result matches when it advertises CONTROL_SERVICE or its name contains the checked
            // text, ignoring case. A result with no name from either the device or the scan record
            // is skipped, even if it advertises the service.
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    val name = result.device.name ?: result.scanRecord?.deviceName ?: return
                    val advertisesGoPro = result.scanRecord?.serviceUuids.orEmpty().any { it.uuid == CONTROL_SERVICE }
                    if (advertisesGoPro || name.contains("gopro", ignoreCase = true)) {
                        // Entries are keyed by hardware address, so repeated advertisements of one
                        // camera replace its entry instead of adding duplicates. The linked map
                        // keeps first-seen order, while a later result can still update the name.
                        devices[result.device.address] = GoProBleDevice(name = name, address = result.device.address)
                    }
                }

                // Stops the scan and fails the coroutine. The isActive guard keeps this from
                // resuming a coroutine that already finished or was cancelled.
                override fun onScanFailed(errorCode: Int) {
                    runCatching { scanner.stopScan(this) }
                    if (continuation.isActive) {
                        continuation.resumeWithException(IllegalStateException(appContext.getString(R.string.ble_error_gopro_scan_failed)))
                    }
                }
            }
            // This is the normal end of a scan: it stops scanning and returns whatever was
            // collected, which may be an empty list.
            val stopAndResume = Runnable {
                runCatching { scanner.stopScan(callback) }
                if (continuation.isActive) continuation.resume(devices.values.toList())
            }
            // The scan uses null filters at low latency, so all matching happens in onScanResult
            // and only the timeout ends the scan.
            scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
            mainHandler.postDelayed(stopAndResume, timeoutMs)
            // On cancellation the pending timeout is removed and the scan is stopped, so neither
            // outlives the coroutine.
            continuation.invokeOnCancellation {
                mainHandler.removeCallbacks(stopAndResume)
                runCatching { scanner.stopScan(callback) }
            }
        }
    }

    /**
     * Returns the device name (DEFAULT_CAMERA_NAME when the device reports none), the SSID and the
     * password. It throws IllegalArgumentException for an address that cannot be resolved,
     * IllegalStateException with a resource message for each failed step, and
     * TimeoutCancellationException after PROVISION_TIMEOUT_MS.
     */
    suspend fun enableWifiAccessPoint(deviceAddress: String): GoProWifiCredentials {
        ensurePermissions()
        val adapter = bluetoothManager?.adapter
            ?: throw IllegalStateException(appContext.getString(R.string.ble_error_no_bluetooth))
        // getRemoteDevice throws on a malformed address, and runCatching turns that into the
        // not-found error.
        val device: BluetoothDevice = runCatching { adapter.getRemoteDevice(deviceAddress) }.getOrNull()
            ?: throw IllegalArgumentException(appContext.getString(R.string.ble_error_gopro_not_found))
        // When the timeout expires it cancels the inner coroutine, and the cancellation handler
        // registered below then closes the GATT connection.
        return withTimeout(PROVISION_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                var ssid: String? = null
                // This is the single exit. It closes GATT and resumes only if nothing has resumed
                // yet, so a second call to finish does not resume again.
                fun finish(gatt: BluetoothGatt, result: Result<GoProWifiCredentials>) {
                    runCatching { gatt.close() }
                    if (continuation.isActive) continuation.resumeWith(result)
                }
                fun fail(gatt: BluetoothGatt, messageId: Int) =
                    finish(gatt, Result.failure(IllegalStateException(appContext.getString(messageId))))
                // Queues an asynchronous read of one characteristic in WIFI_AP_SERVICE, and the
                // value arrives in onCharacteristicRead. missingId is reported when the service or
                // characteristic is absent, and failedId when the read cannot be queued.
                fun read(gatt: BluetoothGatt, uuid: UUID, missingId: Int, failedId: Int) {
                    val characteristic = gatt.getService(WIFI_AP_SERVICE)?.getCharacteristic(uuid)
                        ?: return fail(gatt, missingId)
                    if (!gatt.readCharacteristic(characteristic)) fail(gatt, failedId)
                }
                val callback = object : BluetoothGattCallback() {
                    // A non-success status fails first, whatever the new state is. A clean connect
                    // starts service discovery, and a clean disconnect also fails the flow.
                    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                        when {
                            status != BluetoothGatt.GATT_SUCCESS -> fail(gatt, R.string.ble_error_gopro_connect_failed)
                            newState == BluetoothProfile.STATE_CONNECTED ->
                                if (!gatt.discoverServices()) fail(gatt, R.string.ble_error_gopro_service_discovery_failed)
                            newState == BluetoothProfile.STATE_DISCONNECTED -> fail(gatt, R.string.ble_error_gopro_disconnected)
                        }
                    }

                    // Both command characteristics are checked before subscribing, so the later
                    // write has a target. Subscribing takes two steps: enable local notification
                    // delivery, then write the enable value to the response's CLIENT_CONFIG
                    // descriptor. The result of that write arrives in onDescriptorWrite.
                    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                        if (status != BluetoothGatt.GATT_SUCCESS) return fail(gatt, R.string.ble_error_gopro_service_discovery_failed)
                        val service = gatt.getService(CONTROL_SERVICE) ?: return fail(gatt, R.string.ble_error_gopro_service_unavailable)
                        service.getCharacteristic(COMMAND_REQUEST) ?: return fail(gatt, R.string.ble_error_gopro_cmd_request_char_missing)
                        val response = service.getCharacteristic(COMMAND_RESPONSE)
                            ?: return fail(gatt, R.string.ble_error_gopro_cmd_response_char_missing)
                        if (!gatt.setCharacteristicNotification(response, true)) return fail(gatt, R.string.ble_error_gopro_notify_enable_failed)
                        val descriptor = response.getDescriptor(CLIENT_CONFIG) ?: return fail(gatt, R.string.ble_error_gopro_descriptor_missing)
                        // On Android 13 and later the value is passed as an argument and a status
                        // code comes back. Older versions stage the value on the descriptor and
                        // return a boolean.
                        val written = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS
                        } else {
                            @Suppress("DEPRECATION")
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && gatt.writeDescriptor(descriptor)
                        }
                        if (!written) fail(gatt, R.string.ble_error_gopro_descriptor_write_failed)
                    }

                    // Only one descriptor is written in this flow, so a successful write here
                    // means the response subscription is active. The AP-on command is therefore
                    // sent only once its answer can be delivered as a notification.
                    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                        if (status != BluetoothGatt.GATT_SUCCESS) return fail(gatt, R.string.ble_error_gopro_cmd_response_subscribe_failed)
                        val request = gatt.getService(CONTROL_SERVICE)?.getCharacteristic(COMMAND_REQUEST)
                            ?: return fail(gatt, R.string.ble_error_gopro_cmd_request_char_missing)
                        val written = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            gatt.writeCharacteristic(request, AP_ON_COMMAND, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
                        } else {
                            @Suppress("DEPRECATION")
                            request.setValue(AP_ON_COMMAND) && gatt.writeCharacteristic(request)
                        }
                        if (!written) fail(gatt, R.string.ble_error_gopro_write_failed)
                    }

                    @Deprecated("Deprecated in Java")
                    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                        if (characteristic.uuid != COMMAND_RESPONSE) return
                        // The response is [length, command id, status]; status 0 means the access point is on.
                        @Suppress("DEPRECATION")
                        val value = characteristic.value ?: ByteArray(0)
                        // Notifications shorter than three bytes, or whose second byte differs
                        // from AP_ON_COMMAND[1], are ignored without failing, so the flow keeps
                        // waiting. For example, a matching response with a third byte of 0 moves
                        // on to the SSID read, while any non-zero third byte fails.
                        if (value.size < 3 || value[1] != AP_ON_COMMAND[1]) return
                        if (value[2].toInt() != 0) return fail(gatt, R.string.ble_error_gopro_wifi_start_status)
                        read(gatt, AP_SSID, R.string.ble_error_gopro_ssid_char_missing, R.string.ble_error_gopro_ssid_read_failed)
                    }

                    // This runs twice in sequence. The SSID read stores the text and queues the
                    // password read, and the password read completes the flow. A blank SSID or
                    // password fails as incomplete instead of returning empty credentials.
                    @Deprecated("Deprecated in Java")
                    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                        val isSsid = characteristic.uuid == AP_SSID
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            return fail(gatt, if (isSsid) R.string.ble_error_gopro_ssid_read_failed else R.string.ble_error_gopro_pwd_read_failed)
                        }
                        @Suppress("DEPRECATION")
                        val text = String(characteristic.value ?: ByteArray(0), StandardCharsets.UTF_8).trim()
                        if (isSsid) {
                            ssid = text
                            return read(gatt, AP_PASSWORD, R.string.ble_error_gopro_pwd_char_missing, R.string.ble_error_gopro_pwd_read_failed)
                        }
                        val resolvedSsid = ssid
                        if (resolvedSsid.isNullOrBlank() || text.isBlank()) return fail(gatt, R.string.ble_error_gopro_incomplete_wifi)
                        finish(gatt, Result.success(GoProWifiCredentials(device.name ?: DEFAULT_CAMERA_NAME, resolvedSsid, text)))
                    }
                }
                // autoConnect is false, so this is a direct connection attempt, and the LE
                // transport is requested explicitly.
                val gatt = device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE)
                // With a null GATT there is no connection to close and no callback to wait for, so
                // the coroutine is failed here directly.
                if (gatt == null) {
                    continuation.resumeWithException(IllegalStateException(appContext.getString(R.string.ble_error_gopro_connect_failed)))
                    return@suspendCancellableCoroutine
                }
                // This handler covers both external cancellation and the expiry of withTimeout.
                continuation.invokeOnCancellation { runCatching { gatt.close() } }
            }
        }
    }

    /**
     * Runs before any Bluetooth call and throws SecurityException with a user-facing message when
     * any required permission is not granted.
     */
    private fun ensurePermissions() {
        // From Android 12 on, both the scan and the connect permissions are required.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            // Below Android 12, BLE scan results are only delivered with location permission.
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (permissions.any { ContextCompat.checkSelfPermission(appContext, it) != PackageManager.PERMISSION_GRANTED }) {
            throw SecurityException(appContext.getString(R.string.ble_error_missing_permission_gopro))
        }
    }

    /**
     * The command request and response characteristics are looked up in CONTROL_SERVICE, and the
     * SSID and password characteristics in WIFI_AP_SERVICE.
     */
    private companion object {
        const val DEFAULT_CAMERA_NAME = "GoPro"
        /**
         * This bounds the whole sequence from connection to password read, not each step on its
         * own.
         */
        const val PROVISION_TIMEOUT_MS = 20_000L
        val CONTROL_SERVICE: UUID = UUID.fromString("0000fea6-0000-1000-8000-00805f9b34fb")
        val COMMAND_REQUEST: UUID = UUID.fromString("b5f90072-aa8d-11e3-9046-0002a5d5c51b")
        val COMMAND_RESPONSE: UUID = UUID.fromString("b5f90073-aa8d-11e3-9046-0002a5d5c51b")
        val WIFI_AP_SERVICE: UUID = UUID.fromString("b5f90001-aa8d-11e3-9046-0002a5d5c51b")
        val AP_SSID: UUID = UUID.fromString("b5f90002-aa8d-11e3-9046-0002a5d5c51b")
        val AP_PASSWORD: UUID = UUID.fromString("b5f90003-aa8d-11e3-9046-0002a5d5c51b")
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * It is written as-is to the command request. Only its second byte is used elsewhere, as
         * the command id that a response must echo.
         */
        val AP_ON_COMMAND = byteArrayOf(0x03, 0x17, 0x01, 0x01)
    }
}
