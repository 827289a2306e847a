/*
 * Holds immutable bookkeeping for remote camera discovery: last scan request times, and
 * per-connect-mode caches of BLE devices, access results, attempted addresses and waiting-since
 * times.
 */
package com.ixrotra.actionmoments.camera

/**
 * Defaults form a fresh state with zero timestamps, empty per-mode maps and no pending SSID; every
 * field is a val, so updates go through copy.
 */
data class RemoteCameraCoordinatorState(
    val lastRemoteCameraScanRequestAtMs: Long = 0L,
    val lastRemoteCameraBleScanRequestAtMs: Long = 0L,
    val cachedBleDevicesByMode: Map<RemoteCameraConnectMode, List<RemoteCameraBleDevice>> = emptyMap(),
    val cachedBleAccessResultsByMode: Map<RemoteCameraConnectMode, Map<String, RemoteCameraBleAccessResult>> = emptyMap(),
    val attemptedBleAddressesByMode: Map<RemoteCameraConnectMode, Set<String>> = emptyMap(),
    val bleWaitingWifiSinceByMode: Map<RemoteCameraConnectMode, Map<String, Long>> = emptyMap(),
    val pendingGoProWifiSsid: String? = null
)
