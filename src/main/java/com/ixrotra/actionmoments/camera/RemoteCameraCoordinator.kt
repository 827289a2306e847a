/*
 * Turns Wi-Fi scan summaries and cached BLE data into dialog states, Wi-Fi prompts and video-load
 * requests for the remote camera browser. Every coordinator method takes an immutable
 * RemoteCameraCoordinatorState and returns either that same instance or a copy, so the caller must
 * pass each returned state into the next call. The BLE path runs in stages:
 * refreshBleDevicesIfNeeded fills the device cache, buildBlePrefetchRequests and
 * markBlePrefetchAttempt track which addresses were tried, rememberBleAccessResult caches what a
 * device reported, and refreshBleWaitingState records when each device began waiting for its
 * hotspot. buildBrowserTickResult and connectOption read those caches to choose what the dialog
 * shows. The top-level helpers decide whether a BLE camera's hotspot is already visible and which
 * SSID names a prompt lists.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import com.ixrotra.actionmoments.R
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** BLE 候选进入列表后，等待附近 Wi-Fi 热点出现的最长时间。 */
const val BLE_WIFI_WAIT_TIMEOUT_MS = 20_000L

/** 需要参与“等待附近热点出现”流程的 BLE 相机类型。 */
internal val BLE_WAITING_MODES = setOf(
    RemoteCameraConnectMode.INSTA360_BLE_PROBE,
    RemoteCameraConnectMode.GOPRO_BLE_WAKE
)

/**
 * 判断某个 BLE 候选的热点是否已经实际出现在附近。
 *
 * @param mode BLE 候选对应的相机类型。
 * @param bleOption 当前 BLE 候选。
 * @param accessSsid BLE 唤醒后返回的热点 SSID。
 * @param scanSummary 当前 Wi-Fi 扫描摘要。
 * @return 若热点已直接出现可命中可用列表，则返回 true。
 */
internal fun bleHotspotAlreadyVisible(
    mode: RemoteCameraConnectMode,
    bleOption: RemoteCameraConnectOption,
    accessSsid: String?,
    scanSummary: CameraWifiScanSummary
): Boolean {
    // First check: wrap each recognised nearby target in a bare option holding only its SSID and
    // name, so the same isSameRemoteCameraOption rule that matches list entries decides the match.
    if (scanSummary.nearbyCameraTargets.any { target ->
            isSameRemoteCameraOption(
                RemoteCameraConnectOption(
                    ssid = target.ssid,
                    cameraDisplayName = target.cameraDisplayName
                ),
                bleOption
            )
        }) {
        return true
    }

    // Second check: the SSID the BLE access step returned is among the nearby SSIDs, compared
    // case-insensitively; a null or blank accessSsid skips this check.
    if (!accessSsid.isNullOrBlank() &&
        scanSummary.nearbySsids.any { nearbySsid ->
            nearbySsid.equals(accessSsid, ignoreCase = true)
        }
    ) {
        return true
    }

    // Last check, for GoPro wake only: any nearby SSID the detector classes as GoPro counts, even
    // if it is not this device's SSID, so one visible GoPro hotspot marks every cached GoPro
    // device as visible.
    return mode == RemoteCameraConnectMode.GOPRO_BLE_WAKE &&
        scanSummary.nearbySsids.any(SupportedCameraWifiDetector::isGoProSsid)
}

/**
 * 构建 BLE 候选在等待附近 Wi-Fi 热点阶段展示的候选项。
 *
 * @param appContext 应用上下文，用于本地化状态文案。
 * @param scanSummary 当前 Wi-Fi 扫描摘要。
 * @param state 当前协调器状态。
 * @param now 当前时间戳。
 * @return BLE 等待热点阶段需要额外展示的候选项列表。
 */
internal fun buildWaitingBleOptions(
    appContext: Context,
    scanSummary: CameraWifiScanSummary,
    state: RemoteCameraCoordinatorState,
    now: Long
): List<RemoteCameraConnectOption> {
    return buildList {
        // setOf keeps insertion order, so Insta360 waiting entries come before GoPro ones; that
        // order matters because buildBrowserTickResult keeps only the first three options.
        for (mode in BLE_WAITING_MODES) {
            // Only the first two cached devices per mode are considered, the same cut
            // refreshBleWaitingState makes, so both functions look at the same devices.
            val devices = state.cachedBleDevicesByMode[mode].orEmpty().take(2)
            devices.forEach { device ->
                val accessResult = state.cachedBleAccessResultsByMode[mode]?.get(device.address)
                // This option exists only for the visibility test, which is why it carries the
                // SSID returned by BLE access.
                val bleOption = RemoteCameraConnectOption(
                    ssid = accessResult?.ssid,
                    cameraDisplayName = accessResult?.cameraName ?: device.name,
                    connectMode = mode,
                    bleDeviceAddress = device.address
                )
                // A visible hotspot means no waiting entry; return@forEach skips just this device
                // and moves on to the next.
                if (bleHotspotAlreadyVisible(mode, bleOption, accessResult?.ssid, scanSummary)) {
                    return@forEach
                }

                // With no recorded start the elapsed time is 0, so the entry shows as waiting.
                // Example: start 1_000 and now 21_000 give 20_000, which reaches the 20_000 limit,
                // so it shows WIFI_TIMEOUT.
                val waitingSince = state.bleWaitingWifiSinceByMode[mode]?.get(device.address) ?: now
                val timedOut = now - waitingSince >= BLE_WIFI_WAIT_TIMEOUT_MS
                // The shown entry has a null SSID; availability and status text both come from the
                // same timedOut flag.
                add(
                    RemoteCameraConnectOption(
                        ssid = null,
                        cameraDisplayName = accessResult?.cameraName ?: device.name,
                        connectMode = mode,
                        bleDeviceAddress = device.address,
                        availability = if (timedOut) {
                            RemoteCameraOptionAvailability.WIFI_TIMEOUT
                        } else {
                            RemoteCameraOptionAvailability.WAITING_WIFI
                        },
                        statusText = if (timedOut) {
                            appContext.getString(R.string.camera_coord_hotspot_missing)
                        } else {
                            appContext.getString(R.string.camera_coord_hotspot_waiting)
                        }
                    )
                )
            }
        }
    }
}

/**
 * 根据当前连接模式与匹配到的 SSID 推导 Wi-Fi 提示需要展示的候选名称。
 *
 * Insta360 BLE 模式下，若 SSID 不带 `.OSC` 后缀，会先加入补齐后缀的名称，再加入原始名称。
 *
 * @param connectMode 当前选中的相机连接方式；非 Insta360 BLE 模式时只展示纯 SSID。
 * @param primarySsid 当前页面正在尝试连接的主 SSID。
 * @return 需要展示给用户的 SSID 候选列表；为空表示当前没有可展示的热点名称。
 */
internal fun buildRemoteCameraPromptSsids(
    connectMode: RemoteCameraConnectMode?,
    primarySsid: String?
): List<String> {
    // The SSID is trimmed first; a null or blank value returns an empty list, which leaves the
    // prompt's fallbackSsid null.
    val normalizedPrimarySsid = primarySsid?.trim()?.takeIf { it.isNotBlank() } ?: return emptyList()
    // Only the Insta360 BLE probe mode gets the extra name; every other mode, including null, gets
    // just the trimmed SSID.
    if (connectMode != RemoteCameraConnectMode.INSTA360_BLE_PROBE) {
        return listOf(normalizedPrimarySsid)
    }

    val displaySsids = mutableListOf<String>()
    // Example: "X3 ABC" yields ["X3 ABC.OSC", "X3 ABC"], while "X3 ABC.osc" yields only ["X3
    // ABC.osc"] because the suffix test ignores case.
    if (!normalizedPrimarySsid.endsWith(".OSC", ignoreCase = true)) {
        displaySsids += "$normalizedPrimarySsid.OSC"
    }
    displaySsids += normalizedPrimarySsid
    return displaySsids.distinct()
}

/** 协调相机扫描、BLE 预取和连接解释流转。 */
class RemoteCameraCoordinator(
    context: Context,
    private val cameraKnowledgeStore: CameraConnectionKnowledgeStore,
    private val remoteCameraBrandRouter: RemoteCameraBrandRouter,
    private val remoteCameraBleAdaptersByMode: Map<RemoteCameraConnectMode, RemoteCameraBleAdapter>,
) {

    /**
     * The application context is used only for getString lookups; it outlives any Activity context
     * passed in.
     */
    private val appContext = context.applicationContext

    /**
     * Returns a fresh default state, which drops every BLE cache, attempt record, waiting
     * timestamp and pending GoPro SSID.
     */
    fun resetState(): RemoteCameraCoordinatorState = RemoteCameraCoordinatorState()

    /**
     * preferDiscoveryList takes precedence over everything else: even while connected to a camera,
     * the first frame shows the scanning list without the checklist.
     */
    fun buildInitialDialogState(
        currentConnectedSsid: String?,
        state: RemoteCameraCoordinatorState,
        preferDiscoveryList: Boolean = false,
    ): RemoteCameraDialogState {
        if (preferDiscoveryList) {
            return buildRemoteCameraDisconnectedState(
                message = appContext.getString(R.string.camera_coord_scanning),
                showScanningIndicator = true,
                showConnectionChecklist = false,
            )
        }

        val connectedCameraName = remoteCameraBrandRouter.resolveConnectedCameraName(
            currentSsid = currentConnectedSsid,
            pendingGoProWifiSsid = state.pendingGoProWifiSsid,
        )
        return if (remoteCameraBrandRouter.isRecognizedConnectedCamera(
                currentSsid = currentConnectedSsid,
                pendingGoProWifiSsid = state.pendingGoProWifiSsid,
            )
        ) {
            // A recognised connection counts whether it comes from the current SSID or from a
            // GoPro SSID still pending after BLE wake, and it starts in the CONNECTED loading
            // state.
            buildRemoteCameraLoadingState(
                message = appContext.getString(
                    R.string.camera_coord_connected_fetching,
                    remoteCameraBrandRouter.cameraLabel(connectedCameraName, currentConnectedSsid),
                ),
                connectionState = RemoteCameraConnectionState.CONNECTED,
                cameraDisplayName = remoteCameraBrandRouter.cameraLabel(connectedCameraName, currentConnectedSsid),
            )
        } else {
            // No scan has run yet, so the message is built for zero nearby cameras.
            buildRemoteCameraDisconnectedState(
                message = buildRemoteCameraScanMessage(
                    context = appContext,
                    nearbyCameraCount = 0,
                ),
                showScanningIndicator = true,
                showConnectionChecklist = true,
            )
        }
    }

    /**
     * The branches are checked in order: a mode with a BLE adapter goes through BLE access, then
     * an option without an SSID does nothing, then an option whose SSID is already connected loads
     * videos, and anything else asks the user to join its Wi-Fi.
     */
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
                cameraDisplayName = option.cameraDisplayName,
            )
            // A cached access result for this device address is preferred; only on a cache miss is
            // the adapter queried over BLE, and a missing address throws IllegalStateException
            // through error().
            val accessResult = option.bleDeviceAddress
                ?.let { deviceAddress ->
                    state.cachedBleAccessResultsByMode[option.connectMode]?.get(deviceAddress)
                }
                ?: adapter.fetchWifiAccess(option.bleDeviceAddress ?: error("missing BLE address"))
            // The result is cached even when it has no SSID, so a later tap on the same device
            // reuses it instead of fetching again.
            val nextState = rememberBleAccessResult(
                state = state,
                connectMode = option.connectMode,
                deviceAddress = option.bleDeviceAddress,
                accessResult = accessResult,
            )

            // An option's own SSID wins over the one BLE reported. A password is required only
            // when the network is secure and BLE supplied none.
            if (!accessResult.ssid.isNullOrBlank()) {
                val promptSsids = buildRemoteCameraPromptSsids(
                    connectMode = option.connectMode,
                    primarySsid = option.ssid ?: accessResult.ssid,
                )
                RemoteCameraConnectResult(
                    state = nextState,
                    dialogState = loadingState,
                    wifiConnectionPrompt = RemoteCameraWifiConnectionPrompt(
                        cameraDisplayName = accessResult.cameraName,
                        fallbackSsid = promptSsids.firstOrNull(),
                        fallbackSsids = promptSsids,
                        wifiPassword = accessResult.password,
                        bssid = option.bssid,
                        requiresPassword = option.isSecureNetwork &&
                            accessResult.password.isNullOrBlank(),
                    ),
                )
            } else {
                // Without an SSID, the adapter's own message is used if it has one. The nearby
                // counts are copied from the dialog already showing, because this call has no scan
                // summary.
                RemoteCameraConnectResult(
                    state = nextState,
                    dialogState = buildRemoteCameraDisconnectedState(
                        message = accessResult.missingWifiMessage
                            ?: appContext.getString(R.string.camera_coord_ble_no_wifi, accessResult.cameraName),
                        nearbyWifiCount = currentDialogState.nearbyWifiCount,
                        nearbyCameraCount = currentDialogState.nearbyCameraCount,
                        showScanningIndicator = false,
                        showConnectionChecklist = false,
                    ),
                )
            }
        } else if (option.ssid == null) {
            // A non-BLE option with no SSID has nothing to join, so the state comes back unchanged
            // and no UI action is produced.
            RemoteCameraConnectResult(state = state)
        } else if (currentConnectedSsid.equals(option.ssid, ignoreCase = true)) {
            // The SSID comparison ignores case. Being on the chosen network already skips the
            // prompt and goes straight to fetching videos.
            RemoteCameraConnectResult(
                state = state,
                dialogState = buildRemoteCameraLoadingState(
                    message = appContext.getString(R.string.camera_coord_fetching),
                    connectionState = RemoteCameraConnectionState.CONNECTED,
                    cameraDisplayName = option.cameraDisplayName,
                ),
                loadVideosRequest = RemoteCameraVideoLoadRequest(
                    currentSsid = option.ssid,
                    cameraDisplayName = option.cameraDisplayName,
                ),
            )
        } else {
            // The prompt carries exactly one SSID; it gets no BLE password, so any secure network
            // needs one typed in.
            RemoteCameraConnectResult(
                state = state,
                wifiConnectionPrompt = RemoteCameraWifiConnectionPrompt(
                    cameraDisplayName = option.cameraDisplayName,
                    fallbackSsid = option.ssid,
                    fallbackSsids = listOf(option.ssid),
                    bssid = option.bssid,
                    requiresPassword = option.isSecureNetwork,
                ),
            )
        }
    }

    /**
     * The Wi-Fi prompt for a chosen option: its SSID candidates for the connect mode, its BSSID,
     * and a password asked for only on a secure network.
     */
    fun buildWifiConnectionPrompt(option: RemoteCameraConnectOption): RemoteCameraWifiConnectionPrompt {
        // Unlike the BLE branch of connectOption, no BLE password is known here, so
        // requiresPassword follows isSecureNetwork alone.
        val promptSsids = buildRemoteCameraPromptSsids(connectMode = option.connectMode, primarySsid = option.ssid)
        return RemoteCameraWifiConnectionPrompt(
            cameraDisplayName = option.cameraDisplayName,
            fallbackSsid = promptSsids.firstOrNull(),
            fallbackSsids = promptSsids,
            bssid = option.bssid,
            requiresPassword = option.isSecureNetwork,
        )
    }

    suspend fun refreshBleDevicesIfNeeded(
        now: Long,
        state: RemoteCameraCoordinatorState,
        bleScanIntervalMs: Long,
    ): RemoteCameraCoordinatorState {
        // Throttle: if the interval has not passed since the last scan, the same state instance is
        // returned. Example: last 10_000, interval 5_000, now 14_000 gives 4_000, which is below
        // 5_000, so no scan runs.
        if (now - state.lastRemoteCameraBleScanRequestAtMs < bleScanIntervalMs) {
            return state
        }
        // All adapters scan concurrently inside coroutineScope, which waits for every scan; a
        // failing scan cancels the others and the exception propagates. Each scanned mode replaces
        // its whole cache entry, even with an empty list, and modes without an adapter keep their
        // old entries.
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
        // The timestamp is set only after every scan returns, so a failed round leaves it
        // unchanged and the next call scans again.
        return state.copy(
            lastRemoteCameraBleScanRequestAtMs = now,
            cachedBleDevicesByMode = nextDevices,
        )
    }

    /**
     * Selection is delegated to selectRemoteCameraBlePrefetchRequests; which addresses count as
     * attempted depends on markBlePrefetchAttempt being called for each request issued.
     */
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
        // The device address is added to whatever this mode already recorded; other modes' entries
        // are carried over unchanged.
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
        // The waiting map is rebuilt from scratch each time: devices whose hotspot is now visible,
        // or that fell out of the first two, drop out, and newly waiting devices start at now.
        val nextWaitingMap = BLE_WAITING_MODES.associateWith { connectMode ->
            (state.cachedBleDevicesByMode[connectMode] ?: emptyList())
                .take(2)
                .associate { device ->
                    val accessResult = state.cachedBleAccessResultsByMode[connectMode]?.get(device.address)
                    // associate keys by address, so if the same address appears twice the later
                    // device's name wins.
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
                        // An existing start time is kept, so the 20-second timeout keeps counting
                        // across ticks instead of restarting.
                        deviceAddress to (state.bleWaitingWifiSinceByMode[connectMode]?.get(deviceAddress) ?: now)
                    }
                }
                .toMap()
        }.filterValues { it.isNotEmpty() }

        // When nothing changed, the input instance is returned instead of a copy.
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
        // Without a device address nothing is cached and the pending GoPro SSID stays as it was.
        if (deviceAddress == null) return state
        // A new result replaces any earlier one for the same mode and address.
        // pendingGoProWifiSsid changes only for GoPro wake with a non-blank SSID, so a failed
        // GoPro access keeps the previous pending SSID.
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

    /**
     * Returns the input state unchanged in every branch. Waiting start times come from
     * refreshBleWaitingState; without that call, each waiting device falls back to now and never
     * times out.
     */
    fun buildBrowserTickResult(
        scanSummary: CameraWifiScanSummary,
        state: RemoteCameraCoordinatorState,
        preferDiscoveryList: Boolean = false,
        now: Long = System.currentTimeMillis(),
    ): RemoteCameraBrowserTickResult {
        // The knowledge store lookup uses the SSID the device is joined to now, not the nearby
        // ones.
        val currentKnownConnection = cameraKnowledgeStore.findBySsid(scanSummary.currentSsid)
        val scanInterpretation = interpretRemoteCameraScan(
            scanSummary = scanSummary,
            currentKnownConnection = currentKnownConnection,
            pendingGoProWifiSsid = state.pendingGoProWifiSsid,
            cachedBleDevicesByMode = state.cachedBleDevicesByMode,
            cachedBleAccessResultsByMode = state.cachedBleAccessResultsByMode,
        )
        val connectedCameraName = remoteCameraBrandRouter.resolveConnectedCameraName(
            currentSsid = scanSummary.currentSsid,
            pendingGoProWifiSsid = state.pendingGoProWifiSsid,
        )
        val resolvedConnectedCameraLabel = remoteCameraBrandRouter.cameraLabel(
            cameraDisplayName = connectedCameraName,
            fallbackSsid = scanSummary.currentSsid,
        )
        val waitingBleOptions = buildWaitingBleOptions(
            appContext = appContext,
            scanSummary = scanSummary,
            state = state,
            now = now,
        )
        // Connected to a recognised camera and not asked to show the list: show the loading dialog
        // and request videos, passing along the scan's unsupported-Wi-Fi flag and current kind.
        return if (scanInterpretation.isConnectedToRecognizedCamera && !preferDiscoveryList) {
            RemoteCameraBrowserTickResult(
                state = state,
                dialogState = buildRemoteCameraLoadingState(
                    message = appContext.getString(
                        R.string.camera_coord_connected_fetching,
                        resolvedConnectedCameraLabel,
                    ),
                    connectionState = RemoteCameraConnectionState.CONNECTED,
                    cameraDisplayName = resolvedConnectedCameraLabel,
                ),
                loadVideosRequest = RemoteCameraVideoLoadRequest(
                    currentSsid = scanSummary.currentSsid,
                    cameraDisplayName = resolvedConnectedCameraLabel,
                    hasUnsupportedCameraWifi = scanSummary.hasUnsupportedCameraWifi,
                    currentKind = scanSummary.currentKind,
                ),
            )
        } else {
            // Interpreted connectable cameras come first and waiting BLE entries fill the rest, up
            // to three. Example: two connectable cameras and two waiting devices show both cameras
            // and only the first waiting device.
            val displayOptions = (scanInterpretation.limitedConnectableCameras + waitingBleOptions).take(3)
            val renderedState = when {
                displayOptions.isNotEmpty() -> {
                    buildRemoteCameraConnectableState(
                        cameraDisplayName = scanInterpretation.connectableCameraName,
                        connectableCameras = displayOptions,
                        nearbyWifiCount = scanSummary.nearbyWifiCount,
                    )
                }

                // Reached only with an empty option list: a camera is connected but the list was
                // requested, so the message asks the user to stay connected.
                preferDiscoveryList && scanInterpretation.isConnectedToRecognizedCamera -> {
                    buildRemoteCameraDisconnectedState(
                        message = appContext.getString(
                            R.string.camera_coord_keep_connected,
                            resolvedConnectedCameraLabel,
                        ),
                        nearbyWifiCount = scanSummary.nearbyWifiCount,
                        nearbyCameraCount = scanSummary.nearbyCameraCount,
                        showScanningIndicator = true,
                        showConnectionChecklist = false,
                    )
                }

                else -> {
                    // The default is a scan message with the nearby counts, the scanning indicator
                    // and the connection checklist.
                    buildRemoteCameraDisconnectedState(
                        message = buildRemoteCameraScanMessage(
                            context = appContext,
                            nearbyCameraCount = scanSummary.nearbyCameraCount,
                        ),
                        nearbyWifiCount = scanSummary.nearbyWifiCount,
                        nearbyCameraCount = scanSummary.nearbyCameraCount,
                        showScanningIndicator = true,
                        showConnectionChecklist = true,
                    )
                }
            }
            RemoteCameraBrowserTickResult(
                state = state,
                dialogState = renderedState,
            )
        }
    }
}
