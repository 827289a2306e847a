package com.ixrotra.actionmoments.camera

import android.content.Context
import com.ixrotra.actionmoments.R
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** 协调相机扫描、BLE 预取和连接解释流转。 */
class RemoteCameraCoordinator(
    context: Context,
    private val cameraKnowledgeStore: CameraConnectionKnowledgeStore,
    private val remoteCameraBrandRouter: RemoteCameraBrandRouter,
    private val remoteCameraBleAdaptersByMode: Map<RemoteCameraConnectMode, RemoteCameraBleAdapter>,
) {

    /**
     * The application context is kept so that the passed Context is not retained.
     */
    private val appContext = context.applicationContext

    fun resetState(): RemoteCameraCoordinatorState = RemoteCameraCoordinatorState()

    fun buildInitialDialogState(
        currentConnectedSsid: String?,
        state: RemoteCameraCoordinatorState,
        preferDiscoveryList: Boolean = false,
    ): RemoteCameraDialogState {
        // When the discovery list is preferred, the current connection is not checked at all.
        if (preferDiscoveryList) {
            return buildRemoteCameraDisconnectedState(
                message = appContext.getString(R.string.camera_coord_scanning),
                showRescan = true,
                showOpenWifiSettings = false,
            )
        }

        val connectedCameraName = remoteCameraBrandRouter.resolveConnectedCameraName(
            wifiName = currentConnectedSsid,
            pendingGoProWifiSsid = state.pendingGoProWifiSsid,
        )
        // A pending GoPro SSID from BLE counts toward recognition as well as the connected SSID.
        return if (remoteCameraBrandRouter.isRecognizedConnectedCamera(
                wifiName = currentConnectedSsid,
                pendingGoProWifiSsid = state.pendingGoProWifiSsid,
            )
        ) {
            buildRemoteCameraLoadingState(
                message = appContext.getString(
                    R.string.camera_coord_connected_fetching,
                    remoteCameraBrandRouter.cameraLabel(connectedCameraName, currentConnectedSsid),
                ),
                connectionState = RemoteCameraConnectionState.CONNECTED,
                connectedCameraName = remoteCameraBrandRouter.cameraLabel(connectedCameraName, currentConnectedSsid),
            )
        } else {
            buildRemoteCameraDisconnectedState(
                message = buildRemoteCameraScanMessage(
                    context = appContext,
                    nearbyCameraCount = 0,
                ),
                showRescan = true,
                showOpenWifiSettings = true,
            )
        }
    }

    suspend fun connectOption(
        option: RemoteCameraConnectOption,
        currentConnectedSsid: String?,
        currentDialogState: RemoteCameraDialogState,
        state: RemoteCameraCoordinatorState,
    ): RemoteCameraConnectResult {
        val adapter = remoteCameraBleAdaptersByMode[option.connectMode]
        return if (adapter != null) {
            val loadingState = buildRemoteCameraLoadingState(
                message = adapter.loadingMessage(option.cameraDisplayName),
                connectionState = RemoteCameraConnectionState.CONNECTABLE,
                connectedCameraName = option.cameraDisplayName,
            )
            // A cached access result for this mode and address is reused before any BLE fetch.
            // BLE-mode options must carry a device address, or this throws.
            val accessResult = option.bleDeviceAddress
                ?.let { deviceAddress ->
                    state.cachedBleAccessResultsByMode[option.connectMode]?.get(deviceAddress)
                }
                ?: adapter.fetchWifiAccess(option.bleDeviceAddress ?: error("missing BLE address"))
            // The result is cached even when it has no SSID, so the next attempt on the same
            // device reuses it instead of fetching again.
            val nextState = rememberBleAccessResult(
                state = state,
                connectMode = option.connectMode,
                deviceAddress = option.bleDeviceAddress,
                accessResult = accessResult,
            )

            if (!accessResult.ssid.isNullOrBlank()) {
                val promptSsids = buildRemoteCameraPromptSsids(
                    connectMode = option.connectMode,
                    discoveredSsid = option.ssid ?: accessResult.ssid,
                )
                RemoteCameraConnectResult(
                    state = nextState,
                    loadingState = loadingState,
                    prompt = RemoteCameraWifiConnectionPrompt(
                        cameraName = accessResult.cameraName,
                        ssid = promptSsids.firstOrNull(),
                        knownSsids = promptSsids,
                        password = accessResult.password,
                        bssid = option.bssid,
                        allowSkipPassword = option.isSecureNetwork &&
                            accessResult.password.isNullOrBlank(),
                    ),
                )
            } else {
                RemoteCameraConnectResult(
                    state = nextState,
                    loadingState = buildRemoteCameraDisconnectedState(
                        message = accessResult.missingWifiMessage
                            ?: appContext.getString(R.string.camera_coord_ble_no_wifi, accessResult.cameraName),
                        nearbyWifiCount = currentDialogState.nearbyWifiCount,
                        nearbyCameraCount = currentDialogState.nearbyCameraCount,
                        showRescan = false,
                        showOpenWifiSettings = false,
                    ),
                )
            }
        } else if (option.ssid == null) {
            // A non-BLE option without an SSID has nothing to connect to, so the state is returned
            // untouched.
            RemoteCameraConnectResult(state = state)
        } else if (currentConnectedSsid.equals(option.ssid, ignoreCase = true)) {
            RemoteCameraConnectResult(
                state = state,
                loadingState = buildRemoteCameraLoadingState(
                    message = appContext.getString(R.string.camera_coord_fetching),
                    connectionState = RemoteCameraConnectionState.CONNECTED,
                    connectedCameraName = option.cameraDisplayName,
                ),
                videoLoadRequest = RemoteCameraVideoLoadRequest(
                    ssid = option.ssid,
                    connectedCameraName = option.cameraDisplayName,
                ),
            )
        } else {
            RemoteCameraConnectResult(
                state = state,
                prompt = RemoteCameraWifiConnectionPrompt(
                    cameraName = option.cameraDisplayName,
                    ssid = option.ssid,
                    knownSsids = listOf(option.ssid),
                    bssid = option.bssid,
                    allowSkipPassword = option.isSecureNetwork,
                ),
            )
        }
    }

    suspend fun refreshBleDevicesIfNeeded(
        now: Long,
        state: RemoteCameraCoordinatorState,
        bleScanIntervalMs: Long,
    ): RemoteCameraCoordinatorState {
        // Scans are throttled by request time: with last request at 10000, an interval of 5000 and
        // now at 14000, the state comes back unchanged; at 15000 a new scan runs.
        if (now - state.lastRemoteCameraBleScanRequestAtMs < bleScanIntervalMs) {
            return state
        }
        // All adapters scan concurrently inside one scope; if any scan throws, the others are
        // cancelled and the exception propagates, so no state change is returned.
        val nextDevices = coroutineScope {
            remoteCameraBleAdaptersByMode.values.map { adapter ->
                async {
                    adapter.connectMode to adapter.scanDevices()
                }
            }.awaitAll()
                .fold(state.cachedBleDevicesByMode) { current, (connectMode, devices) ->
                    current + (connectMode to devices)
                }
        }
        // The request time is stored only after every scan has finished.
        return state.copy(
            lastRemoteCameraBleScanRequestAtMs = now,
            cachedBleDevicesByMode = nextDevices,
        )
    }

    fun buildBlePrefetchRequests(
        state: RemoteCameraCoordinatorState,
        activeModes: Set<RemoteCameraConnectMode>,
    ): List<RemoteCameraBlePrefetchRequest> = selectRemoteCameraBlePrefetchRequests(
        cachedBleDevicesByMode = state.cachedBleDevicesByMode,
        attemptedBleAddressesByMode = state.attemptedBleAddressesByMode,
        activeModes = activeModes,
    )

    fun markBlePrefetchAttempt(
        state: RemoteCameraCoordinatorState,
        request: RemoteCameraBlePrefetchRequest,
    ): RemoteCameraCoordinatorState {
        val attemptedModeAddresses = state.attemptedBleAddressesByMode[request.connectMode].orEmpty()
        return state.copy(
            attemptedBleAddressesByMode = state.attemptedBleAddressesByMode +
                (request.connectMode to (attemptedModeAddresses + request.device.address)),
        )
    }

    fun refreshBleWaitingState(
        now: Long,
        scanSummary: CameraWifiScanSummary,
        state: RemoteCameraCoordinatorState,
    ): RemoteCameraCoordinatorState {
        // Only the first two cached devices per waiting mode are tracked. A device is dropped once
        // its hotspot is already visible in the scan. A device that keeps waiting keeps its
        // original start time; a new one starts at now.
        val nextWaitingMap = BLE_WAITING_MODES.associateWith { connectMode ->
            (state.cachedBleDevicesByMode[connectMode] ?: emptyList())
                .take(2)
                .associate { device ->
                    val accessResult = state.cachedBleAccessResultsByMode[connectMode]?.get(device.address)
                    // The payload pairs the SSID from BLE access with the camera name from the
                    // access result, falling back to the advertised device name.
                    device.address to (accessResult?.ssid to (accessResult?.cameraName ?: device.name))
                }
                .mapNotNull { (deviceAddress, payload) ->
                    val option = RemoteCameraConnectOption(
                        ssid = payload.first,
                        cameraDisplayName = payload.second,
                        connectMode = connectMode,
                        bleDeviceAddress = deviceAddress,
                    )
                    if (bleHotspotAlreadyVisible(connectMode, option, payload.first, scanSummary)) {
                        null
                    } else {
                        deviceAddress to (state.bleWaitingWifiSinceByMode[connectMode]?.get(deviceAddress) ?: now)
                    }
                }
                .toMap()
        }.filterValues { it.isNotEmpty() }

        // The same state instance is returned when nothing changed.
        return if (nextWaitingMap == state.bleWaitingWifiSinceByMode) {
            state
        } else {
            state.copy(bleWaitingWifiSinceByMode = nextWaitingMap)
        }
    }

    fun rememberBleAccessResult(
        state: RemoteCameraCoordinatorState,
        connectMode: RemoteCameraConnectMode,
        deviceAddress: String?,
        accessResult: RemoteCameraBleAccessResult,
    ): RemoteCameraCoordinatorState {
        // Without a device address there is no key to cache under, so nothing is stored.
        if (deviceAddress == null) return state
        val nextState = state.copy(
            cachedBleAccessResultsByMode = state.cachedBleAccessResultsByMode + (
                connectMode to (
                    state.cachedBleAccessResultsByMode[connectMode].orEmpty() +
                        (deviceAddress to accessResult)
                    )
                ),
            pendingGoProWifiSsid = if (connectMode == RemoteCameraConnectMode.GOPRO_BLE_WAKE &&
                !accessResult.ssid.isNullOrBlank()
            ) {
                accessResult.ssid
            } else {
                state.pendingGoProWifiSsid
            },
        )
        return nextState
    }

    fun buildBrowserTickResult(
        scanSummary: CameraWifiScanSummary,
        state: RemoteCameraCoordinatorState,
        preferDiscoveryList: Boolean = false,
        now: Long = System.currentTimeMillis(),
    ): RemoteCameraBrowserTickResult {
        val currentKnownConnection = cameraKnowledgeStore.findBySsid(scanSummary.currentSsid)
        val scanInterpretation = interpretRemoteCameraScan(
            scanSummary = scanSummary,
            currentKnownConnection = currentKnownConnection,
            pendingGoProWifiSsid = state.pendingGoProWifiSsid,
            cachedBleDevicesByMode = state.cachedBleDevicesByMode,
            cachedBleAccessResultsByMode = state.cachedBleAccessResultsByMode,
        )
        val connectedCameraName = remoteCameraBrandRouter.resolveConnectedCameraName(
            wifiName = scanSummary.currentSsid,
            pendingGoProWifiSsid = state.pendingGoProWifiSsid,
        )
        val resolvedConnectedCameraLabel = remoteCameraBrandRouter.cameraLabel(
            wifiName = connectedCameraName,
            ssid = scanSummary.currentSsid,
        )
        val waitingBleOptions = buildWaitingBleOptions(
            context = appContext,
            scanSummary = scanSummary,
            state = state,
            now = now,
        )
        // A recognized camera connection loads videos right away unless the discovery list was
        // requested. The coordinator state is passed through unchanged.
        return if (scanInterpretation.isConnectedToRecognizedCamera && !preferDiscoveryList) {
            RemoteCameraBrowserTickResult(
                state = state,
                renderedState = buildRemoteCameraLoadingState(
                    message = appContext.getString(
                        R.string.camera_coord_connected_fetching,
                        resolvedConnectedCameraLabel,
                    ),
                    connectionState = RemoteCameraConnectionState.CONNECTED,
                    connectedCameraName = resolvedConnectedCameraLabel,
                ),
                videoLoadRequest = RemoteCameraVideoLoadRequest(
                    ssid = scanSummary.currentSsid,
                    connectedCameraName = resolvedConnectedCameraLabel,
                    hasUnsupportedCameraWifi = scanSummary.hasUnsupportedCameraWifi,
                    currentWifiKind = scanSummary.currentKind,
                ),
            )
        } else {
            // Connectable Wi-Fi cameras come before waiting BLE devices, capped at three. For
            // example, 2 Wi-Fi and 2 BLE entries show both Wi-Fi entries and the first BLE one.
            val displayOptions = (scanInterpretation.limitedConnectableCameras + waitingBleOptions).take(3)
            val renderedState = when {
                displayOptions.isNotEmpty() -> {
                    buildRemoteCameraConnectableState(
                        connectableCameraName = scanInterpretation.connectableCameraName,
                        options = displayOptions,
                        nearbyWifiCount = scanSummary.nearbyWifiCount,
                    )
                }

                // When the discovery list is preferred but nothing is listed, this tells the user
                // to stay on the connected camera and hides the Wi-Fi settings button.
                preferDiscoveryList && scanInterpretation.isConnectedToRecognizedCamera -> {
                    buildRemoteCameraDisconnectedState(
                        message = appContext.getString(
                            R.string.camera_coord_keep_connected,
                            resolvedConnectedCameraLabel,
                        ),
                        nearbyWifiCount = scanSummary.nearbyWifiCount,
                        nearbyCameraCount = scanSummary.nearbyCameraCount,
                        showRescan = true,
                        showOpenWifiSettings = false,
                    )
                }

                else -> {
                    buildRemoteCameraDisconnectedState(
                        message = buildRemoteCameraScanMessage(
                            context = appContext,
                            nearbyCameraCount = scanSummary.nearbyCameraCount,
                        ),
                        nearbyWifiCount = scanSummary.nearbyWifiCount,
                        nearbyCameraCount = scanSummary.nearbyCameraCount,
                        showRescan = true,
                        showOpenWifiSettings = true,
                    )
                }
            }
            RemoteCameraBrowserTickResult(
                state = state,
                renderedState = renderedState,
            )
        }
    }
}
