/*
 * Turns a Wi-Fi scan summary plus cached BLE devices and their access results into a short list of
 * connect options, a name to show, and the names of INSTA360_BLE_PROBE devices with no matching
 * Wi-Fi target. interpretRemoteCameraScan is the entry point: buildRemoteCameraConnectOptions
 * gathers candidates, consolidateConnectableCameras merges duplicates, and the result is capped at
 * three. Sameness is decided everywhere by normalized identity sets, where two options match when
 * they share any string. selectRemoteCameraBlePrefetchRequests stands apart and picks the next
 * unattempted BLE device per inactive mode.
 */
package com.ixrotra.actionmoments.camera

import com.ixrotra.actionmoments.util.debugLog

private const val TAG = "RemoteCameraDisc"

/**
 * Lowercasing runs first so "(BLE)" is caught by the "(ble)" replace, and trimming runs after the
 * removals so leftover edge spaces go. Example: "  Cam X (BLE) " becomes "cam x".
 */
fun normalizedRemoteCameraOptionName(name: String): String {
    return name
        .lowercase()
        .replace("（ble）", "")
        .replace("(ble)", "")
        .trim()
        .replace(Regex("""\s+"""), " ")
}

/**
 * Example: "CAM.OSC" gives {"cam.osc", "cam"}, and "Cam" gives {"cam", "cam.osc"}, so either form
 * of the SSID meets the other.
 */
fun normalizedRemoteCameraWifiIdentity(ssid: String): Set<String> {
    val normalized = normalizedRemoteCameraOptionName(ssid)
    // An empty set here makes isSameRemoteCameraOption return false for this option.
    if (normalized.isBlank()) return emptySet()
    // Match both the plain SSID and its ".osc" variant
    return buildSet {
        add(normalized)
        if (normalized.endsWith(".osc")) {
            add(normalized.removeSuffix(".osc"))
        } else {
            add("$normalized.osc")
        }
    }
}

/**
 * Union of the SSID identity and the normalized display name. A null or blank SSID or name adds
 * nothing.
 */
fun normalizedRemoteCameraIdentity(option: RemoteCameraConnectOption): Set<String> {
    val wifiIdentity = option.ssid
        ?.takeIf { it.isNotBlank() }
        ?.let(::normalizedRemoteCameraWifiIdentity)
        .orEmpty()
    val nameIdentity = option.cameraDisplayName
        ?.takeIf { it.isNotBlank() }
        ?.let(::normalizedRemoteCameraOptionName)
        ?.takeIf { it.isNotBlank() }
    return buildSet {
        addAll(wifiIdentity)
        nameIdentity?.let(::add)
    }
}

fun isSameRemoteCameraOption(
    left: RemoteCameraConnectOption,
    right: RemoteCameraConnectOption
): Boolean {
    val leftIdentity = normalizedRemoteCameraIdentity(left)
    val rightIdentity = normalizedRemoteCameraIdentity(right)
    // Options with no SSID and no usable name never match, so they are never merged with each
    // other.
    if (leftIdentity.isEmpty() || rightIdentity.isEmpty()) return false
    // A single shared string is enough. This is not set equality, so A can match B and B can match
    // C while A does not match C.
    return leftIdentity.any { it in rightIdentity }
}

fun consolidateConnectableCameras(
    options: List<RemoteCameraConnectOption>
): List<RemoteCameraConnectOption> {
    // Wi-Fi options first so they win over BLE duplicates
    val sortedOptions = options.sortedBy { option ->
        when (option.connectMode) {
            RemoteCameraConnectMode.WIFI_SYSTEM -> 0
            else -> 1
        }
    }
    val merged = mutableListOf<RemoteCameraConnectOption>()
    sortedOptions.forEach { option ->
        val duplicateIndex = merged.indexOfFirst { existing ->
            isSameRemoteCameraOption(existing, option)
        }
        if (duplicateIndex < 0) {
            merged += option
            return@forEach
        }
        val existing = merged[duplicateIndex]
        if (existing.connectMode != RemoteCameraConnectMode.WIFI_SYSTEM &&
            option.connectMode == RemoteCameraConnectMode.WIFI_SYSTEM
        ) {
            merged[duplicateIndex] = option
        }
    }
    return merged
}

fun buildRemoteCameraConnectOptions(
    scanSummary: CameraWifiScanSummary,
    pendingGoProWifiSsid: String?,
    cachedBleDevicesByMode: Map<RemoteCameraConnectMode, List<RemoteCameraBleDevice>>,
    cachedBleAccessResultsByMode: Map<RemoteCameraConnectMode, Map<String, RemoteCameraBleAccessResult>>
): List<RemoteCameraConnectOption> {
    val connectableCameras = mutableListOf<RemoteCameraConnectOption>()
    // Every nearby camera target becomes an option with the constructor's default connect mode.
    connectableCameras += scanSummary.nearbyCameraTargets.map { target ->
        RemoteCameraConnectOption(
            ssid = target.ssid,
            bssid = target.bssid,
            cameraDisplayName = target.cameraDisplayName,
            isSecureNetwork = target.isSecure
        )
    }

    // True only when a pending SSID exists and shows up in nearbySsids, ignoring case. A null
    // pending SSID yields null, and null == true is false.
    val pendingGoProVisible = pendingGoProWifiSsid
        ?.let { pending ->
            scanSummary.nearbySsids.any { it.equals(pending, ignoreCase = true) }
        } == true
    // Skipped when a scan target already carries that SSID, so the same network is not listed
    // twice.
    if (pendingGoProVisible && connectableCameras.none {
            it.ssid.equals(pendingGoProWifiSsid, ignoreCase = true)
        }) {
        connectableCameras += RemoteCameraConnectOption(
            ssid = pendingGoProWifiSsid,
            cameraDisplayName = "GoPro"
        )
    }

    cachedBleDevicesByMode.forEach { (mode, devices) ->
        devices.take(2).forEach { device ->
            val alreadyExists = connectableCameras.any {
                // A device already added under another mode, matched by address, is not added
                // again.
                it.bleDeviceAddress == device.address
            }
            if (alreadyExists) return@forEach

            val accessResult = cachedBleAccessResultsByMode[mode]?.get(device.address)
            val bleOption = RemoteCameraConnectOption(
                ssid = accessResult?.ssid,
                cameraDisplayName = accessResult?.cameraName ?: device.name,
                connectMode = mode,
                bleDeviceAddress = device.address
            )
            // This temporary option is used only for matching against Wi-Fi options. It is never
            // added.
            val matchedWifiOption = connectableCameras.firstOrNull { candidate ->
                candidate.connectMode == RemoteCameraConnectMode.WIFI_SYSTEM &&
                    isSameRemoteCameraOption(candidate, bleOption)
            }
            debugLog(
                TAG,
                "ble option mode=$mode device=${device.name}/${device.address} accessSsid=${accessResult?.ssid ?: "-"} matchedWifi=${matchedWifiOption?.ssid ?: "-"} matchedBssid=${matchedWifiOption?.bssid ?: "-"}"
            )
            // BLE devices that match a Wi-Fi option, and every device in the probe and wake modes,
            // stop here after logging. Only other modes reach the add below.
            if (matchedWifiOption != null) return@forEach
            if (mode == RemoteCameraConnectMode.INSTA360_BLE_PROBE) return@forEach
            if (mode == RemoteCameraConnectMode.GOPRO_BLE_WAKE) return@forEach

            // Added BLE options are always marked secure and keep their device address, and they
            // prefer the access result's camera name over the advertised name.
            connectableCameras += RemoteCameraConnectOption(
                ssid = matchedWifiOption?.ssid ?: accessResult?.ssid,
                bssid = matchedWifiOption?.bssid,
                cameraDisplayName = accessResult?.cameraName ?: device.name,
                isSecureNetwork = true,
                connectMode = mode,
                bleDeviceAddress = device.address
            )
        }
    }

    debugLog(
        TAG,
        "connect options wifi=${scanSummary.nearbyCameraTargets.map { it.ssid }} ble=${cachedBleDevicesByMode.values.flatten().map { it.name }} final=${connectableCameras.map { "${it.connectMode}:${it.cameraDisplayName}:${it.ssid ?: "-"}" }}"
    )
    return connectableCameras
}

fun resolveRemoteCameraConnectableName(
    currentKnownCameraName: String?,
    connectableCameras: List<RemoteCameraConnectOption>,
    isConnectedToProvisionedGoPro: Boolean,
    currentSsid: String?,
    isDirectSupportedConnected: Boolean
): String? {
    // The cases are checked in order. A known connection's name wins even when several options
    // exist.
    return when {
        currentKnownCameraName != null -> currentKnownCameraName
        // Applies only when exactly one option exists. With zero or two or more options,
        // evaluation falls through to the connection-based cases.
        connectableCameras.size == 1 ->
            connectableCameras.first().cameraDisplayName
        isConnectedToProvisionedGoPro -> "GoPro"
        isDirectSupportedConnected ->
            SupportedCameraWifiDetector.cameraDisplayName(currentSsid) ?: currentSsid
        else -> null
    }
}

fun interpretRemoteCameraScan(
    scanSummary: CameraWifiScanSummary,
    currentKnownConnection: CameraConnectionKnowledge?,
    pendingGoProWifiSsid: String?,
    cachedBleDevicesByMode: Map<RemoteCameraConnectMode, List<RemoteCameraBleDevice>>,
    cachedBleAccessResultsByMode: Map<RemoteCameraConnectMode, Map<String, RemoteCameraBleAccessResult>>
): RemoteCameraScanInterpretation {
    // Compared ignoring case. A null pending SSID always gives false.
    val isConnectedToProvisionedGoPro = pendingGoProWifiSsid != null &&
        scanSummary.currentSsid.equals(pendingGoProWifiSsid, ignoreCase = true)
    val isConnectedToRecognizedCamera = scanSummary.isDirectSupportedConnected ||
        currentKnownConnection != null ||
        isConnectedToProvisionedGoPro
    // Duplicates are merged before the cap of three, so merged entries do not use up slots.
    val connectableCameras = consolidateConnectableCameras(
        buildRemoteCameraConnectOptions(
            scanSummary = scanSummary,
            pendingGoProWifiSsid = pendingGoProWifiSsid,
            cachedBleDevicesByMode = cachedBleDevicesByMode,
            cachedBleAccessResultsByMode = cachedBleAccessResultsByMode
        )
    ).take(3)
    // Works from the full scan targets and BLE cache, not from the capped list.
    val waitingBleCameraNames = buildWaitingBleCameraNames(
        scanSummary = scanSummary,
        cachedBleDevicesByMode = cachedBleDevicesByMode,
        cachedBleAccessResultsByMode = cachedBleAccessResultsByMode
    )
    // Name resolution receives the capped list, so its single-option case counts options after the
    // cap of three.
    return RemoteCameraScanInterpretation(
        isConnectedToProvisionedGoPro = isConnectedToProvisionedGoPro,
        isConnectedToRecognizedCamera = isConnectedToRecognizedCamera,
        limitedConnectableCameras = connectableCameras,
        connectableCameraName = resolveRemoteCameraConnectableName(
            currentKnownCameraName = currentKnownConnection?.cameraDisplayName,
            connectableCameras = connectableCameras,
            isConnectedToProvisionedGoPro = isConnectedToProvisionedGoPro,
            currentSsid = scanSummary.currentSsid,
            isDirectSupportedConnected = scanSummary.isDirectSupportedConnected
        ),
        waitingBleCameraNames = waitingBleCameraNames
    )
}

// Insta360 BLE devices that have no matching Wi-Fi target nearby yet
private fun buildWaitingBleCameraNames(
    scanSummary: CameraWifiScanSummary,
    cachedBleDevicesByMode: Map<RemoteCameraConnectMode, List<RemoteCameraBleDevice>>,
    cachedBleAccessResultsByMode: Map<RemoteCameraConnectMode, Map<String, RemoteCameraBleAccessResult>>
): List<String> {
    // Only INSTA360_BLE_PROBE devices are examined. Other modes never produce waiting names.
    val instaDevices = cachedBleDevicesByMode[RemoteCameraConnectMode.INSTA360_BLE_PROBE].orEmpty()
    return instaDevices.take(2).mapNotNull { device ->
        val accessResult = cachedBleAccessResultsByMode[RemoteCameraConnectMode.INSTA360_BLE_PROBE]?.get(device.address)
        val bleOption = RemoteCameraConnectOption(
            ssid = accessResult?.ssid,
            cameraDisplayName = accessResult?.cameraName ?: device.name,
            connectMode = RemoteCameraConnectMode.INSTA360_BLE_PROBE,
            bleDeviceAddress = device.address
        )
        // Matched against the raw scan targets only. The pending SSID entry added in
        // buildRemoteCameraConnectOptions is not considered here.
        val matchedWifiOption = scanSummary.nearbyCameraTargets.any {
            isSameRemoteCameraOption(
                RemoteCameraConnectOption(
                    ssid = it.ssid,
                    cameraDisplayName = it.cameraDisplayName
                ),
                bleOption
            )
        }
        // Matched devices yield nothing, and blank names are dropped. distinct then collapses two
        // devices that report the same name.
        if (matchedWifiOption) return@mapNotNull null
        (accessResult?.cameraName ?: device.name).takeIf { it.isNotBlank() }
    }.distinct()
}

fun selectRemoteCameraBlePrefetchRequests(
    cachedBleDevicesByMode: Map<RemoteCameraConnectMode, List<RemoteCameraBleDevice>>,
    attemptedBleAddressesByMode: Map<RemoteCameraConnectMode, Set<String>>,
    activeModes: Set<RemoteCameraConnectMode>
): List<RemoteCameraBlePrefetchRequest> {
    // This produces at most one request per mode, and modes listed in activeModes get none.
    return cachedBleDevicesByMode.mapNotNull { (mode, devices) ->
        if (mode in activeModes) return@mapNotNull null
        val attemptedAddresses = attemptedBleAddressesByMode[mode].orEmpty()
        // Only the first two devices are examined. Example: if devices 1 and 2 are both in the
        // attempted set, no request is made even if a third device is cached.
        devices.take(2).firstOrNull { device ->
            device.address !in attemptedAddresses
        }?.let { nextDevice ->
            RemoteCameraBlePrefetchRequest(
                connectMode = mode,
                device = nextDevice
            )
        }
    }
}
