/*
 * Finds nearby cameras over Bluetooth LE and reads the text in every readable GATT characteristic
 * of one camera, to guess its Wi-Fi SSID. Both public suspend functions check permissions first.
 * Each then wraps Android's callback-based Bluetooth API in suspendCancellableCoroutine. The scan
 * ends itself with a delayed runnable on the main thread, while the probe is bounded by
 * withTimeout. Inside the probe, a shared finished flag makes success and failure one-shot, reads
 * are chained one after another, and the collected strings are filtered and ranked by name
 * heuristics.
 */
package com.ixrotra.actionmoments.camera

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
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
import com.ixrotra.actionmoments.util.debugLog
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import java.nio.charset.StandardCharsets
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class Insta360BleWifiProbe(context: Context) {

    companion object {
        private const val TAG = "Insta360BleProbe"
        private const val DEFAULT_CAMERA_NAME = "Insta360"
        private const val PROBE_TIMEOUT_MS = 15_000L
    }

    /**
     * Uses the application context, not the passed one, so a long-lived probe does not keep the
     * caller's context alive.
     */
    private val appContext = context.applicationContext
    /**
     * getSystemService can return null here, which is why every adapter lookup below is null-safe.
     */
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    /**
     * Main-looper handler that runs the scan timeout and the discoverServices call posted from the
     * GATT callback.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * True only when each permission from requiredPermissions is granted; that list is never
     * empty, so this never passes vacuously.
     */
    fun hasRequiredPermissions(): Boolean {
        return requiredPermissions().all { permission ->
            ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Scans for timeoutMs and returns the matching devices, keyed by address. It returns an empty
     * list when there is no manager, adapter or LE scanner, and throws SecurityException from
     * ensurePermissions.
     */
    suspend fun scanForDevices(timeoutMs: Long = 4_000L): List<Insta360BleDevice> {
        ensurePermissions()
        val adapter = bluetoothManager?.adapter ?: return emptyList()
        val scanner = adapter.bluetoothLeScanner ?: return emptyList()
        return suspendCancellableCoroutine { continuation ->
            val devices = linkedMapOf<String, Insta360BleDevice>()
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    // Falls back to the name in the scan record; results with no name at all are
                    // dropped.
                    val name = result.device.name ?: result.scanRecord?.deviceName ?: return
                    if (!looksLikeInsta360Device(name)) {
                        return
                    }
                    debugLog(TAG, "ble scan hit name=$name address=${result.device.address}")
                    devices[result.device.address] = Insta360BleDevice(
                        name = name,
                        address = result.device.address
                    )
                }

                // Batched results take the same path as single ones; onScanResult ignores the
                // callbackType passed as 0.
                override fun onBatchScanResults(results: MutableList<ScanResult>) {
                    results.forEach { result -> onScanResult(0, result) }
                }

                // Stops the scan and fails the coroutine with the error code in the message; the
                // isActive check avoids a second resume if the timeout already resumed it.
                override fun onScanFailed(errorCode: Int) {
                    stopScanner(scanner, this)
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            IllegalStateException(
                                appContext.getString(R.string.ble_error_insta360_scan_failed, errorCode)
                            )
                        )
                    }
                }
            }
            // Runs after timeoutMs on the main thread and returns whatever was collected, which
            // may be an empty list.
            val stopAndResume = Runnable {
                stopScanner(scanner, callback)
                if (continuation.isActive) {
                    continuation.resume(devices.values.toList())
                }
            }
            try {
                // With null filters every advertisement is delivered, so name matching happens
                // only in onScanResult.
                scanner.startScan(
                    null,
                    ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build(),
                    callback
                )
                mainHandler.postDelayed(stopAndResume, timeoutMs)
            } catch (error: Throwable) {
                stopScanner(scanner, callback)
                if (continuation.isActive) {
                    continuation.resumeWithException(error)
                }
                return@suspendCancellableCoroutine
            }
            // On cancellation the pending timeout runnable is removed, so it cannot resume a
            // cancelled continuation, and the scan stops.
            continuation.invokeOnCancellation {
                mainHandler.removeCallbacks(stopAndResume)
                stopScanner(scanner, callback)
            }
        }
    }

    /**
     * Connects to deviceAddress, reads every readable characteristic and returns the camera name
     * with the best SSID candidate, or a null ssid. If 15 s pass, withTimeout cancels the inner
     * coroutine, which triggers cleanup, and throws TimeoutCancellationException.
     */
    suspend fun probeWifiSsid(deviceAddress: String): Insta360BleProbeResult {
        ensurePermissions()
        return withTimeout(PROBE_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                val adapter = bluetoothManager?.adapter
                if (adapter == null) {
                    continuation.resumeWithException(
                        IllegalStateException(appContext.getString(R.string.ble_error_no_bluetooth))
                    )
                    return@suspendCancellableCoroutine
                }
                // getRemoteDevice throws for a malformed address; runCatching turns that into null
                // and the not-found error below.
                val device = runCatching { adapter.getRemoteDevice(deviceAddress) }.getOrNull()
                if (device == null) {
                    continuation.resumeWithException(
                        IllegalArgumentException(appContext.getString(R.string.ble_error_insta360_not_found))
                    )
                    return@suspendCancellableCoroutine
                }

                // Local state shared by the helpers and the GATT callback. After finished is set,
                // fail and succeed do nothing, so later callbacks such as the disconnect caused by
                // cleanup are ignored.
                var finished = false
                var bluetoothGatt: BluetoothGatt? = null
                var readableCharacteristics: List<BluetoothGattCharacteristic> = emptyList()
                var readIndex = 0
                // The linked set drops duplicate strings read from different characteristics while
                // keeping read order.
                val readableValues = linkedSetOf<String>()

                // If connectGatt has not yet assigned bluetoothGatt, the safe calls skip both
                // steps.
                fun cleanup() {
                    bluetoothGatt?.disconnect()
                    bluetoothGatt?.close()
                }

                fun fail(error: Throwable) {
                    if (finished) return
                    finished = true
                    cleanup()
                    if (continuation.isActive) {
                        continuation.resumeWithException(error)
                    }
                }

                fun succeed() {
                    if (finished) return
                    finished = true
                    val values = readableValues.toList()
                    // Keeps plausible SSIDs and takes the highest score. For "ONE X2 abc" and "X4
                    // 1234.OSC", both pass the filter, scoring 1 and 3, so "X4 1234.OSC" wins; the
                    // stable sort keeps read order on ties.
                    val wifiName = readableValues.filter(::looksLikeWifiSsid)
                        .sortedByDescending { candidate -> wifiSsidConfidence(candidate) }
                        .firstOrNull()
                    debugLog(
                        TAG,
                        "probe success address=$deviceAddress camera=${device.name ?: DEFAULT_CAMERA_NAME} ssid=${wifiName ?: "-"} values=$values"
                    )
                    cleanup()
                    if (continuation.isActive) {
                        continuation.resume(
                            Insta360BleProbeResult(
                                cameraName = device.name ?: DEFAULT_CAMERA_NAME,
                                ssid = wifiName
                            )
                        )
                    }
                }

                // Starts one read at a time; the next one is triggered from onCharacteristicRead.
                fun readNextCharacteristic() {
                    // Advances past any characteristic whose read could not be started; once the
                    // index passes the end, the probe succeeds with what it has.
                    while (readIndex < readableCharacteristics.size) {
                        val characteristic = readableCharacteristics[readIndex]
                        readIndex += 1
                        if (bluetoothGatt?.readCharacteristic(characteristic) == true) {
                            return
                        }
                    }
                    succeed()
                }

                val callback = object : BluetoothGattCallback() {
                    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                        if (finished) return
                        // Any non-success status fails the probe, whatever newState reports.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            fail(
                                IllegalStateException(
                                    appContext.getString(R.string.ble_error_insta360_connect_failed, status)
                                )
                            )
                            return
                        }
                        when (newState) {
                            BluetoothProfile.STATE_CONNECTED -> {
                                // Starts discovery from the main thread; a false return means
                                // discovery never began, so the probe fails at once.
                                mainHandler.post {
                                    if (!gatt.discoverServices()) {
                                        fail(
                                            IllegalStateException(
                                                appContext.getString(R.string.ble_error_insta360_service_discovery_failed)
                                            )
                                        )
                                    }
                                }
                            }

                            // A disconnect before the probe finishes is an error; one that comes
                            // after cleanup hits the finished check and is ignored.
                            BluetoothProfile.STATE_DISCONNECTED -> {
                                fail(
                                    IllegalStateException(
                                        appContext.getString(R.string.ble_error_insta360_disconnected)
                                    )
                                )
                            }
                        }
                    }

                    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            fail(
                                IllegalStateException(
                                    appContext.getString(R.string.ble_error_insta360_service_unavailable, status)
                                )
                            )
                            return
                        }
                        // Gathers the characteristics of all services, keeps those with the READ
                        // property bit and removes duplicates by UUID, so a UUID present in two
                        // services is read once.
                        readableCharacteristics = gatt.services
                            .flatMap { service -> service.characteristics }
                            .filter { characteristic ->
                                characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0
                            }
                            .distinctBy { characteristic -> characteristic.uuid }
                        debugLog(
                            TAG,
                            "services discovered address=$deviceAddress count=${gatt.services.size} readable=${readableCharacteristics.size}"
                        )
                        // No readable characteristics means success with a null SSID rather than
                        // an error.
                        if (readableCharacteristics.isEmpty()) {
                            succeed()
                        } else {
                            readNextCharacteristic()
                        }
                    }

                    override fun onCharacteristicRead(
                        gatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic,
                        status: Int
                    ) {
                        // A failed read is skipped, but the chain still moves on to the next
                        // characteristic.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            parseReadableText(characteristic.value)?.let { value ->
                                readableValues += value
                                debugLog(
                                    TAG,
                                    "char read uuid=${characteristic.uuid} text=$value"
                                )
                            }
                        }
                        // Each completed read triggers the next one; this is what keeps the chain
                        // going until succeed.
                        readNextCharacteristic()
                    }
                }

                bluetoothGatt = device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE)
                // Cancellation, including a withTimeout expiry, disconnects and closes the GATT
                // connection.
                continuation.invokeOnCancellation { cleanup() }
            }
        }
    }

    private fun requiredPermissions(): List<String> {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist from Android 12. Below that, BLE scan
        // results are only delivered with location permission.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Both runtime permissions are required on Android 12 and above; location alone is
            // required below that.
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * Throws before any Bluetooth call is made, so a missing grant surfaces as SecurityException
     * with a readable message.
     */
    private fun ensurePermissions() {
        if (!hasRequiredPermissions()) {
            throw SecurityException(appContext.getString(R.string.ble_error_missing_permission_insta360))
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopScanner(
        scanner: BluetoothLeScanner,
        callback: ScanCallback
    ) {
        // Exceptions from stopScan are swallowed, so the failure, timeout and cancellation paths
        // cannot throw while cleaning up.
        runCatching { scanner.stopScan(callback) }
    }

    /**
     * Matching ignores case and surrounding spaces; "  X4 123 " becomes "x4 123" and matches the
     * "x4" prefix.
     */
    private fun looksLikeInsta360Device(name: String): Boolean {
        val normalized = name.trim().lowercase()
        return normalized.contains("insta360") ||
            normalized.startsWith("one x") ||
            normalized.startsWith("one r") ||
            normalized.startsWith("one rs") ||
            normalized.startsWith("x3") ||
            normalized.startsWith("x4") ||
            normalized.startsWith("ace")
    }

    /**
     * Decodes bytes up to the first zero byte as UTF-8 and trims the result, so "AB\0CD" gives
     * "AB". It returns null for null, empty or blank input, or when any control character remains.
     */
    fun parseReadableText(bytes: ByteArray?): String? {
        if (bytes == null || bytes.isEmpty()) {
            return null
        }
        val candidate = String(bytes.takeWhile { byte -> byte != 0.toByte() }.toByteArray(), StandardCharsets.UTF_8)
            .trim()
        if (candidate.isBlank()) {
            return null
        }
        // A single control character, such as an inner tab, makes the counts differ and rejects
        // the whole value.
        val printableCount = candidate.count { char -> !char.isISOControl() }
        return candidate.takeIf { printableCount == candidate.length }
    }

    private fun looksLikeWifiSsid(value: String): Boolean {
        // The 1..32 range counts characters, not UTF-8 bytes, and is checked before trimming, so
        // any surrounding spaces count toward it.
        if (value.length !in 1..32) return false
        val normalized = value.trim()
        return normalized.endsWith(".OSC", ignoreCase = true) ||
            normalized.contains("insta360", ignoreCase = true) ||
            normalized.contains("one", ignoreCase = true) ||
            normalized.contains("x3", ignoreCase = true) ||
            normalized.contains("x4", ignoreCase = true)
    }

    /**
     * Used only for ranking. A ".OSC" suffix scores 3, "insta360" scores 2 and other accepted
     * values score 1; a value with both the suffix and "insta360" scores 3, because the first
     * matching branch wins.
     */
    private fun wifiSsidConfidence(value: String): Int {
        val normalized = value.trim()
        return when {
            normalized.endsWith(".OSC", ignoreCase = true) -> 3
            normalized.contains("insta360", ignoreCase = true) -> 2
            else -> 1
        }
    }
}
