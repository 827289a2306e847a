package com.ixrotra.actionmoments.camera

import android.content.Context
import com.ixrotra.actionmoments.R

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
    if (scanSummary.nearbyCameraTargets.any { target ->
            isSameRemoteCameraOption(
                RemoteCameraConnectOption(
                    title = target.ssid,
                    cameraDisplayName = target.cameraDisplayName
                ),
                bleOption
            )
        }) {
        return true
    }

    // A blank or null access SSID never matches; the comparison ignores case.
    if (!accessSsid.isNullOrBlank() &&
        scanSummary.nearbySsids.any { nearbySsid ->
            nearbySsid.equals(accessSsid, ignoreCase = true)
        }
    ) {
        return true
    }

    // GoPro wake results may not report an SSID, so any nearby GoPro-style SSID counts as the
    // hotspot being visible.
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
        for (mode in BLE_WAITING_MODES) {
            // At most two cached devices per mode are shown, in cached order.
            val devices = state.cachedBleDevicesByMode[mode].orEmpty().take(2)
            devices.forEach { device ->
                val accessResult = state.cachedBleAccessResultsByMode[mode]?.get(device.address)
                val bleOption = RemoteCameraConnectOption(
                    title = accessResult?.ssid,
                    ssid = null,
                    cameraDisplayName = accessResult?.cameraName ?: device.name,
                    isCurrentConnection = false,
                    connectMode = mode,
                    bleAddress = device.address
                )
                // A device whose hotspot is already visible is left out here, so the same camera
                // is not listed twice while it appears through the Wi-Fi scan.
                if (bleHotspotAlreadyVisible(mode, bleOption, accessResult?.ssid, scanSummary)) {
                    return@forEach
                }

                val waitingSince = state.bleWaitingWifiSinceByMode[mode]?.get(device.address) ?: now
                // The wait starts at now when no start time is recorded, so a device without a
                // stored start is never timed out; the deadline is inclusive, e.g. a start of
                // 1_000 and now of 21_000 already counts as WIFI_TIMEOUT.
                val timedOut = now - waitingSince >= BLE_WIFI_WAIT_TIMEOUT_MS
                add(
                    RemoteCameraConnectOption(
                        title = null,
                        ssid = null,
                        cameraDisplayName = accessResult?.cameraName ?: device.name,
                        isCurrentConnection = false,
                        connectMode = mode,
                        bleAddress = device.address,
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
    // Surrounding spaces are trimmed, and a null or blank SSID returns an empty list for every
    // mode.
    val normalizedPrimarySsid = primarySsid?.trim()?.takeIf { it.isNotBlank() } ?: return emptyList()
    if (connectMode != RemoteCameraConnectMode.INSTA360_BLE_PROBE) {
        return listOf(normalizedPrimarySsid)
    }

    val displaySsids = mutableListOf<String>()
    // The suffix check ignores case, so "Cam.osc" is kept as is, while "Cam" yields ["Cam.OSC",
    // "Cam"] with the suffixed name first.
    if (!normalizedPrimarySsid.endsWith(".OSC", ignoreCase = true)) {
        displaySsids += "$normalizedPrimarySsid.OSC"
    }
    displaySsids += normalizedPrimarySsid
    // Removes repeats while keeping the first-seen order.
    return displaySsids.distinct()
}
