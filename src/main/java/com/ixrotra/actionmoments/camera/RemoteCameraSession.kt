/*
 * Drives the remote-camera browser dialog. It checks permissions, polls Wi-Fi and BLE to discover
 * cameras, joins a camera hotspot with a resolved password, lists the camera's videos and hands
 * the selected one to analysis. Public actions such as open, dismiss, connectRemembered and the
 * password-prompt handlers replace Compose state, mainly dialogState and coordinatorState, which
 * the UI reads. Each flow captures a number from advanceFlowGeneration, and background coroutines
 * check isActiveFlow before writing, so a newer open or dismiss silences older work. A successful
 * Wi-Fi request calls open again, which refreshes a per-SSID cached list or runs discovery until a
 * tick yields a video load request.
 */
package com.ixrotra.actionmoments.camera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.RemoteCameraEntryStatus
import com.ixrotra.actionmoments.util.FileLog
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Copies the camera name, SSID candidates and BSSID into a connection request that always requires
 * a password; initialPassword, message and helpText are not carried over.
 */
internal fun RemoteCameraPasswordPromptState.toWifiConnectionPrompt(): RemoteCameraWifiConnectionPrompt {
    return RemoteCameraWifiConnectionPrompt(
        cameraDisplayName = cameraDisplayName,
        fallbackSsid = ssid,
        fallbackSsids = ssidCandidates,
        bssid = bssid,
        requiresPassword = true,
    )
}

/**
 * The activity supplies strings, permission checks and the current SSID; scope runs every
 * background job, and the two toast lambdas report events that do not change the dialog.
 */
class RemoteCameraSession internal constructor(
    internal val activity: ComponentActivity,
    private val scope: CoroutineScope,
    private val cameraWifiAutoConnector: CameraWifiAutoConnector,
    private val cameraWifiCredentialStore: CameraWifiCredentialStore,
    private val cameraKnowledgeStore: CameraConnectionKnowledgeStore,
    internal val remoteCameraBrandRouter: RemoteCameraBrandRouter,
    internal val remoteCameraCoordinator: RemoteCameraCoordinator,
    internal val remoteCameraBleAdaptersByMode: Map<RemoteCameraConnectMode, RemoteCameraBleAdapter>,
    private val showToast: (String) -> Unit,
    private val showThrottledToast: (String) -> Unit
) {
    /**
     * Held as Compose state and replaced wholesale with values returned by
     * remoteCameraCoordinator; open replaces it with resetState() before any lookup reads it.
     */
    internal var coordinatorState by mutableStateOf(RemoteCameraCoordinatorState())
    /**
     * Everything the browser dialog shows; changed only inside this class, usually by building a
     * fresh state or copying the current one.
     */
    var dialogState by mutableStateOf(RemoteCameraDialogState())
        private set
    /**
     * The single foreground job for discovery, video loading or a Wi-Fi request; the discovery
     * loop clears it only while it still points at its own Job, so a job launched later by open is
     * not wiped.
     */
    private var browserJob: Job? = null
    /**
     * Set when open had to ask for permissions; onWifiPermissionResult acts only while it is true
     * and resets it.
     */
    private var pendingOpen by mutableStateOf(false)
    /** open()、dismiss()、connectRemembered() 时递增；后台协程凭此判断是否过期。 */
    private var flowGeneration by mutableLongStateOf(0L)
    /** 按 SSID 缓存的相机视频列表，重开浏览器时先展示。 */
    private val videoListCache = mutableMapOf<String, RemoteCameraVideoListCacheEntry>()
    /** 按连接模式记录的 BLE 预取 Job。 */
    internal val bleAccessJobs = mutableMapOf<RemoteCameraConnectMode, Job?>()
    /** 关闭弹窗后延迟释放网络绑定的 Job。 */
    private var pendingReleaseJob: Job? = null
    /**
     * Set by analyzeCurrentVideo to the analysed item; it keeps shouldKeepAlive true after the
     * dialog closes, until clearSelectedRemoteVideo.
     */
    var selectedVideoMetadata by mutableStateOf<CameraVideoItem?>(null)
        internal set
    /**
     * Non-null while the password dialog should show; submit, cancel and the system-Wi-Fi choice
     * clear it first, and a connection attempt clears it before trying SSIDs.
     */
    var passwordPromptState by mutableStateOf<RemoteCameraPasswordPromptState?>(null)
        private set
    /**
     * Recomputed by refreshConnectedCameraWifiState from the current SSID; one of the signals that
     * makes entryStatus CONNECTED.
     */
    var hasConnectedRecognizedCameraWifi by mutableStateOf(false)
        private set
    /**
     * Number of connectable cameras in the last applied discovery tick; reset to zero on open and
     * on denied permissions.
     */
    var lastDiscoveredConnectableCameraCount by mutableIntStateOf(0)
        private set
    /**
     * True from a successful Wi-Fi request until releaseNetworkBinding runs, whether now or after
     * the dismiss grace delay.
     */
    var networkBindingActive by mutableStateOf(false)
        private set
    /**
     * Raised whenever a system Wi-Fi screen is opened; consumeForceRefreshOnResume and dismiss
     * clear it, and a failed launch rolls it back.
     */
    var forceRefreshOnResume by mutableStateOf(false)
        private set
    /**
     * Receives the analysis launch and the selected video; a no-op until assigned.
     */
    var onRequestRemoteAnalysis: (RemoteCameraAnalysisLaunch, CameraVideoItem?) -> Unit = { _, _ -> }

    /** 读取 SSID 与 BLE 访问所需的权限：定位、邻近 Wi‑Fi（API 33+）与蓝牙（API 31+）。 */
    val requiredWifiPermissions: List<String> = buildList {
        // Built once per session; open, refreshConnectedCameraWifiState and onWifiPermissionResult
        // all check this same list.
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.NEARBY_WIFI_DEVICES)
        if (Build.VERSION.SDK_INT >= 31) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        }
    }
    /**
     * A no-op by default; open passes only the permissions still missing and expects the answer
     * through onWifiPermissionResult.
     */
    var requestWifiPermissions: (Array<String>) -> Unit = {}

    // region generation guard

    private fun advanceFlowGeneration(): Long {
        // open and connectRemembered hand the returned value to their coroutines; dismiss only
        // advances it.
        flowGeneration += 1
        return flowGeneration
    }

    /** 当前会话是否仍持有该代别；open() 会递增，dismiss() 也会递增使过期协程不再写 UI。 */
    internal fun isActiveFlow(gen: Long): Boolean = gen == flowGeneration

    // endregion

    // region job cleanup

    /** 取消浏览协程与全部 BLE 辅助 Job。 */
    private fun cancelBrowserWork() {
        browserJob?.cancel()
        browserJob = null
        // BLE prefetch jobs run on scope rather than inside browserJob, so they must be cancelled
        // separately here.
        bleAccessJobs.values.forEach { it?.cancel() }
        bleAccessJobs.clear()
    }

    // endregion

    // region lifecycle

    /** Activity started 时同步 Wi‑Fi 连接状态，驱动 UI 反映是否已连到可识别相机热点。 */
    fun onLifecycleStart() {
        refreshConnectedCameraWifiState()
    }

    fun consumeForceRefreshOnResume() {
        forceRefreshOnResume = false
    }

    fun onWifiPermissionResult(grantResults: Map<String, Boolean>) {
        // Results arriving when no open is waiting are ignored.
        if (!pendingOpen) {
            return
        }
        pendingOpen = false
        // A permission counts as granted if the result says so or the system already reports it
        // granted, because open requested only the missing ones and grantResults lacks the rest.
        val granted = requiredWifiPermissions.all {
            grantResults[it] == true ||
                ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
        if (granted) {
            // Refreshing first makes hasConnectedRecognizedCameraWifi current before open starts
            // the browser.
            refreshConnectedCameraWifiState()
            open(forceRestart = false)
            return
        }
        // On denial the dialog still becomes visible, showing the permission message instead of a
        // browser.
        hasConnectedRecognizedCameraWifi = false
        lastDiscoveredConnectableCameraCount = 0
        dialogState = RemoteCameraDialogState(
            visible = true,
            message = activity.getString(R.string.camera_session_need_permissions),
            showScanningIndicator = true
        )
    }

    // endregion

    /** 弹窗可见或仍有选中视频时需保持会话。 */
    val shouldKeepAlive: Boolean
        get() = dialogState.visible || selectedVideoMetadata != null

    /**
     * Ends the keep-alive that analyzeCurrentVideo started.
     */
    fun clearSelectedRemoteVideo() {
        selectedVideoMetadata = null
    }

    /**
     * CONNECTED when any of four signals holds: recognized camera Wi-Fi, an active binding, a
     * connected dialog, or a non-empty video list, so a dialog still listing videos counts as
     * connected.
     */
    val entryStatus: RemoteCameraEntryStatus
        get() = if (hasConnectedRecognizedCameraWifi || networkBindingActive || dialogState.connectionState == RemoteCameraConnectionState.CONNECTED || dialogState.videos.isNotEmpty()) {
            RemoteCameraEntryStatus.CONNECTED
        } else {
            RemoteCameraEntryStatus.DISCONNECTED
        }

    /** 当前协调器记录的待连接 GoPro SSID。 */
    val coordinatorPendingGoProSsid: String?
        get() = coordinatorState.pendingGoProWifiSsid

    fun selectVideo(id: String) {
        dialogState = dialogState.copy(selectedVideoId = id)
    }

    fun previewVideo(id: String) {
        dialogState = dialogState.copy(playingVideoId = id)
    }

    fun stopPreviewPlayback() {
        clearPreviewPlaybackState()
    }

    /**
     * Used by stopPreviewPlayback, dismiss and analyzeCurrentVideo, so no preview id survives once
     * the dialog moves on.
     */
    private fun clearPreviewPlaybackState() {
        dialogState = dialogState.copy(playingVideoId = null)
    }

    fun refreshConnectedCameraWifiState() {
        // Without every required permission the flag is forced false and the SSID is not read.
        val hasRequiredPermissions = requiredWifiPermissions.all { permission ->
            ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
        }
        if (!hasRequiredPermissions) {
            hasConnectedRecognizedCameraWifi = false
            return
        }
        val currentSsid = SupportedCameraWifiDetector.currentConnectedSsid(activity)
        // The SSID counts as a camera if it equals the pending coordinator SSID ignoring case, is
        // in the knowledge store, or classifies as DIRECT_SUPPORTED against the stored direct
        // SSIDs.
        hasConnectedRecognizedCameraWifi = currentSsid != null && (
            coordinatorState.pendingGoProWifiSsid.equals(currentSsid, ignoreCase = true) ||
                cameraKnowledgeStore.findBySsid(currentSsid) != null ||
                SupportedCameraWifiDetector.classifySsid(currentSsid, cameraKnowledgeStore.getKnownDirectSsids()) ==
                CameraWifiKind.DIRECT_SUPPORTED
            )
    }

    /**
     * Starts a browser flow by reusing a cached list for a recognized connected SSID or by running
     * discovery. While loading, a call is ignored unless forceRestart; forceRestart also skips the
     * cache and asks the coordinator to prefer the discovery list.
     */
    fun open(forceRestart: Boolean) {
        if (dialogState.loading && !forceRestart) return
        val missingPermissions = requiredWifiPermissions.filter { permission ->
            ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
        }
        // The whole open is deferred until onWifiPermissionResult, and no generation is taken yet.
        if (missingPermissions.isNotEmpty()) {
            pendingOpen = true
            requestWifiPermissions(missingPermissions.toTypedArray())
            return
        }
        // A new generation is claimed before cancelling, so any old coroutine that resumes sees
        // itself as stale.
        val generation = advanceFlowGeneration()
        cancelBrowserWork()
        // Cancelling the delayed release keeps the camera network bound when the browser reopens
        // within the grace period after dismiss.
        pendingReleaseJob?.cancel()
        pendingReleaseJob = null
        // 重置协调器状态，丢弃上一会话的残留。
        coordinatorState = remoteCameraCoordinator.resetState()
        lastDiscoveredConnectableCameraCount = 0
        val currentConnectedSsid = SupportedCameraWifiDetector.currentConnectedSsid(activity)
        // The cache is used only when not forced and the current SSID is a recognized camera; the
        // pending SSID passed here comes from the just-reset coordinator state.
        val cachedEntry: RemoteCameraVideoListCacheEntry? = if (!forceRestart &&
            currentConnectedSsid != null &&
            remoteCameraBrandRouter.isRecognizedConnectedCamera(
                currentConnectedSsid,
                coordinatorState.pendingGoProWifiSsid
            )
        ) {
            videoListCache[currentConnectedSsid]
        } else {
            null
        }
        val initialDialogState = if (cachedEntry != null) {
            val cacheAgeMs = System.currentTimeMillis() - cachedEntry.fetchedAtMs
            FileLog.d(
                "RemoteCamera",
                "browser opened with cached list ssid=$currentConnectedSsid size=${cachedEntry.videos.size} ageMs=$cacheAgeMs"
            )
            buildRemoteCameraLoadedState(
                videos = cachedEntry.videos,
                cameraDisplayName = cachedEntry.cameraDisplayName
            )
        } else {
            remoteCameraCoordinator.buildInitialDialogState(
                currentConnectedSsid = currentConnectedSsid,
                state = coordinatorState,
                preferDiscoveryList = forceRestart
            )
        }
        dialogState = initialDialogState
        // On a cache hit the list is refreshed directly and discovery is skipped; the request
        // marks the Wi-Fi as supported and classifies its kind against the stored direct SSIDs.
        if (cachedEntry != null && currentConnectedSsid != null) {
            val cameraDisplayName = cachedEntry.cameraDisplayName
            browserJob = scope.launch {
                loadRemoteCameraVideos(
                    RemoteCameraVideoLoadRequest(
                        currentSsid = currentConnectedSsid,
                        cameraDisplayName = cameraDisplayName,
                        hasUnsupportedCameraWifi = false,
                        currentKind = SupportedCameraWifiDetector.classifySsid(
                            currentConnectedSsid,
                            cameraKnowledgeStore.getKnownDirectSsids()
                        )
                    ),
                    generation
                )
            }
            return
        }
        // Otherwise discovery runs until a tick yields a video load request or the generation
        // changes.
        browserJob = scope.launch {
            runDiscoveryLoop(generation, forceRestart)
        }
    }

    fun dismiss() {
        // 递增代别，使仍在运行的旧协程经 isActiveFlow 判定后不再写 UI。
        advanceFlowGeneration()
        cancelBrowserWork()
        clearPreviewPlaybackState()
        forceRefreshOnResume = false
        // While a camera network is bound, release waits REMOTE_CAMERA_BINDING_GRACE_MS (90 000
        // ms); a reopen in that window cancels pendingReleaseJob and keeps the connection,
        // otherwise release happens now.
        val keepBinding = cameraWifiAutoConnector.isNetworkBound()
        pendingReleaseJob?.cancel()
        pendingReleaseJob = null
        if (keepBinding) {
            pendingReleaseJob = scope.launch {
                delay(REMOTE_CAMERA_BINDING_GRACE_MS)
                releaseNetworkBinding()
            }
        } else {
            releaseNetworkBinding()
        }
        dialogState = buildRemoteCameraFinishedState()
    }

    fun connectRemembered(option: RemoteCameraConnectOption) {
        // Only these two BLE modes wait for a hotspot; other modes connect regardless of
        // availability.
        val isBleWaitingMode = option.connectMode == RemoteCameraConnectMode.INSTA360_BLE_PROBE ||
            option.connectMode == RemoteCameraConnectMode.GOPRO_BLE_WAKE
        // A BLE camera that is not yet connectable only gets a toast: timed-out ones say the
        // hotspot is missing, others that it is starting, and no generation or job is touched.
        if (isBleWaitingMode && option.availability != RemoteCameraOptionAvailability.CONNECTABLE) {
            val message = if (option.availability == RemoteCameraOptionAvailability.WIFI_TIMEOUT) {
                activity.getString(R.string.camera_session_hotspot_missing, option.cameraDisplayName)
            } else {
                activity.getString(R.string.camera_session_hotspot_starting, option.cameraDisplayName)
            }
            showToast(message)
            return
        }
        // A new generation and cancelled work come first, so discovery cannot overwrite the dialog
        // while the request runs.
        val generation = advanceFlowGeneration()
        cancelBrowserWork()
        browserJob = scope.launch {
            requestCameraWifiConnection(
                prompt = remoteCameraCoordinator.buildWifiConnectionPrompt(option),
                flowGeneration = generation
            )
        }
    }

    /** 释放相机热点网络绑定并清除绑定标记。 */
    private fun releaseNetworkBinding() {
        cameraWifiAutoConnector.release()
        networkBindingActive = false
    }

    fun analyzeCurrentVideo(analysisDepth: AnalysisDepth) {
        // A null launch leaves the dialog and the selection untouched.
        val launch = buildRemoteCameraAnalysisLaunch(activity, dialogState, analysisDepth) ?: return
        // The selected item is read before the dialog state is replaced below.
        val selectedVideo = dialogState.videos.firstOrNull { it.id == dialogState.selectedVideoId }
        // Keeping it holds shouldKeepAlive true after the dialog closes.
        selectedVideoMetadata = selectedVideo
        clearPreviewPlaybackState()
        dialogState = buildRemoteCameraFinishedState()
        showToast(launch.toastMessage)
        onRequestRemoteAnalysis(launch, selectedVideo)
    }

    /**
     * Reuses the dialog's camera name and remembered SSID for the manual instructions; no stored
     * credential is cleared.
     */
    fun openSystemWifiSettingsForCurrentDialog() {
        openWifiSettingsAndShowWaitingState(dialogState.cameraDisplayName, dialogState.rememberedCameraSsid)
    }

    fun cancelPasswordPrompt() {
        passwordPromptState = null
    }

    fun submitPasswordPrompt(password: String) {
        val prompt = passwordPromptState ?: return
        // The prompt is cleared before connecting. The job is not stored in browserJob, so
        // cancelBrowserWork does not cancel it; it relies on the generation read when the
        // coroutine starts.
        passwordPromptState = null
        scope.launch {
            requestCameraWifiConnection(
                prompt = RemoteCameraWifiConnectionPrompt(
                    cameraDisplayName = prompt.cameraDisplayName,
                    fallbackSsid = prompt.ssid,
                    fallbackSsids = prompt.ssidCandidates,
                    bssid = prompt.bssid,
                    requiresPassword = true
                ),
                overridePassword = password
            )
        }
    }

    fun useSystemWifiFromPasswordPrompt() {
        val prompt = passwordPromptState ?: return
        passwordPromptState = null
        // Also forgets the stored credential for the prompt's SSID before handing off to the
        // system Wi-Fi screen.
        openWifiSettingsAndShowWaitingState(
            cameraDisplayName = prompt.cameraDisplayName,
            fallbackSsid = prompt.ssid,
            clearStoredCredential = true
        )
    }

    suspend fun runHeartbeatOnce() {
        val currentConnectedSsid = SupportedCameraWifiDetector.currentConnectedSsid(activity)
        // Skipped unless the current SSID is a recognized camera.
        if (!remoteCameraBrandRouter.isRecognizedConnectedCamera(
                currentConnectedSsid,
                coordinatorState.pendingGoProWifiSsid
            )
        ) {
            return
        }
        // Runs on the IO dispatcher; a failure is logged with the SSID and not rethrown.
        runCatching {
            withContext(Dispatchers.IO) {
                HeartbeatSend(this@RemoteCameraSession, currentConnectedSsid)()
            }
        }.onFailure { error ->
            Log.w(TAG, "remote camera heartbeat failed ssid=${currentConnectedSsid ?: "-"}", error)
        }
    }

    /**
     * Tries the Wi-Fi panel on API 29 and later, then the full Wi-Fi settings. It returns which
     * one opened, or null after a toast when neither started; forceRefreshOnResume is raised first
     * and rolled back only when both fail.
     */
    private fun openWifiSettings(): WifiSettingsDestination? {
        // 标记回到前台时需要强制刷新。
        forceRefreshOnResume = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                activity.startActivity(Intent(Settings.Panel.ACTION_WIFI))
            }.onSuccess {
                return WifiSettingsDestination.PANEL
            }
        }
        return runCatching {
            activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            WifiSettingsDestination.SETTINGS
        }.onFailure {
            // 系统 Wi‑Fi 页面打不开时回滚刷新标记
            forceRefreshOnResume = false
            showToast(activity.getString(R.string.camera_session_open_wifi_failed))
        }.getOrNull()
    }

    private fun openWifiSettingsAndShowWaitingState(
        cameraDisplayName: String? = null,
        fallbackSsid: String? = null,
        wifiPassword: String? = null,
        clearStoredCredential: Boolean = false
    ) {
        if (clearStoredCredential) {
            cameraWifiCredentialStore.clearBySsid(fallbackSsid)
        }
        val destination = openWifiSettings()
        // A null destination means neither screen opened, so a generic system label is used in the
        // instructions.
        val destinationLabel = when (destination) {
            WifiSettingsDestination.PANEL -> activity.getString(R.string.camera_wifi_destination_panel)
            WifiSettingsDestination.SETTINGS -> activity.getString(R.string.camera_wifi_destination_settings)
            null -> activity.getString(R.string.camera_wifi_destination_system)
        }
        // A password line is added only when a non-blank password is known, so the instructions
        // can show what to type in system settings.
        val passwordLabel = if (wifiPassword.isNullOrBlank()) "" else activity.getString(R.string.camera_session_password_line, wifiPassword)
        // Nearby counts carry over from the current dialog; scanning and the checklist are hidden
        // while the user acts manually.
        dialogState = buildRemoteCameraDisconnectedState(
            message = activity.getString(R.string.camera_session_manual_instructions, destinationLabel, remoteCameraBrandRouter.cameraLabel(cameraDisplayName, fallbackSsid), passwordLabel),
            nearbyWifiCount = dialogState.nearbyWifiCount,
            nearbyCameraCount = dialogState.nearbyCameraCount,
            showScanningIndicator = false,
            showConnectionChecklist = false
        )
    }

    /**
     * Matches when isGoProSsid accepts the fallback SSID or the display name contains that brand
     * word, ignoring case.
     */
    private fun isGoProCameraPrompt(prompt: RemoteCameraWifiConnectionPrompt): Boolean =
        SupportedCameraWifiDetector.isGoProSsid(prompt.fallbackSsid) ||
            prompt.cameraDisplayName?.contains("GoPro", ignoreCase = true) == true

    /** 需要密码时尝试的相机热点默认口令；GoPro 不适用，返回 null。 */
    private fun defaultCameraWifiPassword(prompt: RemoteCameraWifiConnectionPrompt): String? {
        // Prompts without a password get no default, and neither do prompts matched by
        // isGoProCameraPrompt, so those fall through to asking the user.
        if (!prompt.requiresPassword) return null
        return if (isGoProCameraPrompt(prompt)) null else "88888888"
    }

    /**
     * Trims entries, drops blanks, falls back to fallbackSsid when nothing is left, and removes
     * case-insensitive duplicates, keeping the first. Example: [" Cam-1 ", "cam-1", ""] gives
     * ["Cam-1"]; an empty list with fallbackSsid " " gives [].
     */
    private fun promptFallbackSsids(prompt: RemoteCameraWifiConnectionPrompt): List<String> =
        prompt.fallbackSsids
            .mapNotNull { it.trim().takeIf(String::isNotBlank) }
            .ifEmpty { listOfNotNull(prompt.fallbackSsid?.trim()?.takeIf(String::isNotBlank)) }
            .distinctBy { it.lowercase() }

    /**
     * Picks a password in a fixed order: user input, the prompt's BLE-provided password, a saved
     * password for the first candidate SSID that has one, then the default; otherwise the
     * credential's defaults. The source chosen decides how a failure is reported and whether a
     * saved entry is forgotten.
     */
    private fun resolveCameraWifiCredential(
        prompt: RemoteCameraWifiConnectionPrompt,
        overridePassword: String? = null
    ): ResolvedCameraWifiCredential {
        val ssidCandidates = promptFallbackSsids(prompt)
        overridePassword?.trim()?.takeIf(String::isNotBlank)?.let {
            return ResolvedCameraWifiCredential(it, CameraWifiCredentialSource.USER_INPUT)
        }
        prompt.wifiPassword?.trim()?.takeIf(String::isNotBlank)?.let {
            return ResolvedCameraWifiCredential(it, CameraWifiCredentialSource.BLE)
        }
        // matchedSsid records which candidate supplied the saved password, so a failure clears
        // that entry rather than the primary SSID.
        val matchedSsid = ssidCandidates.firstNotNullOfOrNull { ssid ->
            cameraWifiCredentialStore.findBySsid(ssid)?.password?.trim()?.takeIf(String::isNotBlank)?.let { password ->
                ResolvedCameraWifiCredential(
                    password = password,
                    source = CameraWifiCredentialSource.SAVED,
                    matchedSsid = ssid
                )
            }
        }
        if (matchedSsid != null) return matchedSsid
        defaultCameraWifiPassword(prompt)?.let {
            return ResolvedCameraWifiCredential(it, CameraWifiCredentialSource.DEFAULT_INSTA360)
        }
        return ResolvedCameraWifiCredential()
    }

    /**
     * Saved only when a non-blank password was used, keyed by the SSID that actually connected,
     * which may be a later candidate than the first.
     */
    private fun rememberSuccessfulCameraWifiCredential(
        prompt: RemoteCameraWifiConnectionPrompt,
        password: String?,
        connectedSsid: String?
    ) {
        val normalizedPassword = password?.trim()?.takeIf(String::isNotBlank) ?: return
        cameraWifiCredentialStore.saveCredential(
            ssid = connectedSsid,
            cameraDisplayName = remoteCameraBrandRouter.cameraLabel(prompt.cameraDisplayName, connectedSsid),
            password = normalizedPassword
        )
    }

    private fun showCameraWifiPasswordPrompt(
        prompt: RemoteCameraWifiConnectionPrompt,
        initialPassword: String? = null,
        message: String
    ) {
        val ssidCandidates = promptFallbackSsids(prompt)
        val targetSsid = ssidCandidates.firstOrNull()
        // With no usable SSID the prompt cannot name a network, so the user is sent to system
        // settings instead.
        if (targetSsid == null) {
            openWifiSettingsAndShowWaitingState(prompt.cameraDisplayName, prompt.fallbackSsid)
            return
        }
        // All candidates are kept, so a submitted password is retried against each of them in
        // order.
        passwordPromptState = RemoteCameraPasswordPromptState(
            ssid = targetSsid,
            ssidCandidates = ssidCandidates,
            cameraDisplayName = prompt.cameraDisplayName,
            bssid = prompt.bssid,
            initialPassword = initialPassword.orEmpty(),
            message = message,
            helpText = activity.getString(R.string.camera_session_password_help)
        )
        // The dialog repeats the prompt's message behind it, with scanning stopped.
        dialogState = buildRemoteCameraDisconnectedState(
            message = message,
            nearbyWifiCount = dialogState.nearbyWifiCount,
            nearbyCameraCount = dialogState.nearbyCameraCount,
            showScanningIndicator = false,
            showConnectionChecklist = false
        )
    }

    private fun handleFailedCameraWifiConnection(
        prompt: RemoteCameraWifiConnectionPrompt,
        resolvedCredential: ResolvedCameraWifiCredential,
        lastResult: CameraWifiConnectionResult
    ) {
        val targetSsid = promptFallbackSsids(prompt).firstOrNull()
        val cameraLabel = remoteCameraBrandRouter.cameraLabel(prompt.cameraDisplayName, targetSsid)
        // Only a TimedOut last result gives the timeout hint; any other result, including
        // Unavailable, gives the rejected hint.
        val connectionHint = if (lastResult == CameraWifiConnectionResult.TimedOut) {
            activity.getString(R.string.camera_session_temp_timeout)
        } else {
            activity.getString(R.string.camera_session_temp_rejected)
        }
        // A network that needs no password cannot be fixed with a new one, so the user is sent to
        // system settings with any resolved password shown.
        if (!prompt.requiresPassword) {
            openWifiSettingsAndShowWaitingState(prompt.cameraDisplayName, targetSsid, resolvedCredential.password)
            return
        }
        // A saved password that failed is forgotten, under the SSID it was matched on when known.
        if (resolvedCredential.source == CameraWifiCredentialSource.SAVED) {
            cameraWifiCredentialStore.clearBySsid(resolvedCredential.matchedSsid ?: targetSsid)
        }
        // The message names where the failed password came from; NONE only says a password is
        // required.
        val promptMessage = when (resolvedCredential.source) {
            CameraWifiCredentialSource.BLE -> activity.getString(
                R.string.camera_session_pwd_ble_failed,
                cameraLabel,
                connectionHint
            )
            CameraWifiCredentialSource.DEFAULT_INSTA360 -> activity.getString(
                R.string.camera_session_pwd_default_failed,
                cameraLabel,
                connectionHint
            )
            CameraWifiCredentialSource.SAVED -> activity.getString(
                R.string.camera_session_pwd_saved_failed,
                cameraLabel,
                connectionHint
            )
            CameraWifiCredentialSource.USER_INPUT -> activity.getString(
                R.string.camera_session_pwd_failed,
                cameraLabel,
                connectionHint
            )
            CameraWifiCredentialSource.NONE -> activity.getString(
                R.string.camera_session_pwd_required,
                cameraLabel
            )
        }
        // The prompt is prefilled with the password that just failed, so the user can edit it
        // instead of retyping.
        showCameraWifiPasswordPrompt(
            prompt = prompt,
            initialPassword = resolvedCredential.password,
            message = promptMessage
        )
    }

    /**
     * Tries to join the camera hotspot and returns true only after a connection, when the
     * credential is saved and the browser reopens. flowGeneration defaults to the current one and
     * is checked before each UI write, so an attempt that has been superseded returns false
     * without touching the dialog.
     */
    internal suspend fun requestCameraWifiConnection(
        prompt: RemoteCameraWifiConnectionPrompt,
        overridePassword: String? = null,
        flowGeneration: Long = this.flowGeneration
    ): Boolean {
        if (!isActiveFlow(flowGeneration)) return false
        val ssidCandidates = promptFallbackSsids(prompt)
        val primarySsid = ssidCandidates.firstOrNull()
        // No SSID is left to try, so the user falls back to manual system settings.
        if (primarySsid == null) {
            if (!isActiveFlow(flowGeneration)) return false
            openWifiSettingsAndShowWaitingState(prompt.cameraDisplayName, prompt.fallbackSsid, prompt.wifiPassword)
            return false
        }
        val resolvedCredential = resolveCameraWifiCredential(
            prompt = prompt,
            overridePassword = overridePassword
        )
        val resolvedPassword = resolvedCredential.password
        // A required password that could not be resolved stops here and asks the user; given the
        // resolution order, this only happens when no default applies.
        if (prompt.requiresPassword && resolvedPassword.isNullOrBlank()) {
            if (!isActiveFlow(flowGeneration)) return false
            showCameraWifiPasswordPrompt(
                prompt = prompt,
                initialPassword = defaultCameraWifiPassword(prompt),
                message = activity.getString(
                    R.string.camera_session_pwd_prompt,
                    remoteCameraBrandRouter.cameraLabel(prompt.cameraDisplayName, primarySsid)
                )
            )
            return false
        }
        // Cleared because a password is now resolved and the attempt is under way.
        passwordPromptState = null
        var lastResult: CameraWifiConnectionResult = CameraWifiConnectionResult.Unavailable
        var connectedSsid: String? = null
        // Candidates are tried in order until one connects; each attempt updates the dialog, e.g.
        // "2 of 3" for the second of three candidates.
        for ((index, ssid) in ssidCandidates.withIndex()) {
            if (!isActiveFlow(flowGeneration)) return false
            val label = remoteCameraBrandRouter.cameraLabel(prompt.cameraDisplayName, ssid)
            dialogState = buildRemoteCameraDisconnectedState(
                message = if (ssidCandidates.size > 1) {
                    activity.getString(R.string.camera_session_requesting_n, label, index + 1, ssidCandidates.size)
                } else {
                    activity.getString(R.string.camera_session_requesting, label)
                },
                nearbyWifiCount = dialogState.nearbyWifiCount,
                nearbyCameraCount = dialogState.nearbyCameraCount,
                showScanningIndicator = true,
                showConnectionChecklist = false
            )
            // The BSSID is passed only when the candidate equals the primary SSID ignoring case;
            // other candidates connect by name alone.
            val result = cameraWifiAutoConnector.connectToSsid(
                ssid = ssid,
                password = resolvedPassword,
                bssid = prompt.bssid.takeIf { ssid.equals(primarySsid, ignoreCase = true) }
            )
            if (result is CameraWifiConnectionResult.Connected) {
                connectedSsid = ssid
                break
            }
            // lastResult starts as Unavailable and records only Unavailable or TimedOut, so other
            // failures keep the earlier value. Example: A times out and B fails some other way, so
            // the timeout hint is shown.
            if (result == CameraWifiConnectionResult.Unavailable) {
                lastResult = CameraWifiConnectionResult.Unavailable
            } else if (result == CameraWifiConnectionResult.TimedOut) {
                lastResult = CameraWifiConnectionResult.TimedOut
            }
        }

        // Every candidate failed; the failure handler chooses between system settings and a new
        // password prompt.
        if (connectedSsid == null) {
            if (!isActiveFlow(flowGeneration)) return false
            handleFailedCameraWifiConnection(prompt, resolvedCredential, lastResult)
            return false
        }
        if (!isActiveFlow(flowGeneration)) return false
        // Set before reopening so entryStatus reports CONNECTED at once.
        networkBindingActive = true
        rememberSuccessfulCameraWifiCredential(
            prompt = prompt,
            password = resolvedPassword,
            connectedSsid = connectedSsid
        )
        // Shown briefly; open then rebuilds the dialog from the cache or from discovery.
        dialogState = buildRemoteCameraDisconnectedState(
            message = activity.getString(
                R.string.camera_session_request_accepted,
                remoteCameraBrandRouter.cameraLabel(prompt.cameraDisplayName, connectedSsid)
            ),
            nearbyWifiCount = dialogState.nearbyWifiCount,
            nearbyCameraCount = dialogState.nearbyCameraCount,
            showScanningIndicator = true,
            showConnectionChecklist = false
        )
        // Reopening advances the generation, which ends this flow, and starts browsing on the
        // camera network.
        open(forceRestart = false)
        return true
    }

    /** 先展示缓存列表，再向相机拉取最新列表，与缓存合并后补全元数据。 */
    internal suspend fun loadRemoteCameraVideos(request: RemoteCameraVideoLoadRequest, generation: Long) {
        // A null SSID disables caching for this load.
        val cacheKey = request.currentSsid
        val cachedEntry = cacheKey?.let { videoListCache[it] }
        if (cachedEntry != null) {
            val cacheAgeMs = System.currentTimeMillis() - cachedEntry.fetchedAtMs
            FileLog.d(
                "RemoteCamera",
                "showing cached video list ssid=$cacheKey size=${cachedEntry.videos.size} ageMs=$cacheAgeMs"
            )
            dialogState = buildRemoteCameraLoadedState(
                videos = cachedEntry.videos,
                cameraDisplayName = cachedEntry.cameraDisplayName
            )
        }
        // Cancellation is rethrown so cancelBrowserWork still stops the load; any other error
        // becomes a failed Result.
        val videosResult = try {
            Result.success(
                remoteCameraBrandRouter.listVideos(
                    currentSsid = request.currentSsid,
                    pendingGoProWifiSsid = coordinatorState.pendingGoProWifiSsid
                )
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Result.failure(error)
        }
        // A newer flow may have started while listing, and its dialog must not be overwritten.
        if (!isActiveFlow(generation)) return
        val videos = videosResult.getOrNull()
        // On failure without a cache the error state is shown; with a cache the cached list stays
        // and a throttled toast reports the failed refresh.
        if (videos == null) {
            if (cachedEntry == null) {
                dialogState = buildRemoteCameraVideoLoadState(
                    activity,
                    result = videosResult,
                    cameraDisplayName = request.cameraDisplayName,
                    hasUnsupportedCameraWifi = request.hasUnsupportedCameraWifi,
                    currentKind = request.currentKind
                )
                return
            }
            FileLog.w(
                "RemoteCamera",
                "video list refresh failed; keeping cached list ssid=$cacheKey",
                videosResult.exceptionOrNull()
            )
            showThrottledToast(activity.getString(R.string.camera_session_refresh_failed))
            return
        }
        // 与缓存合并：新列表缺少的时长、缩略图与文件大小沿用缓存值。
        val cachedMap = cachedEntry?.videos?.associateBy { it.id }.orEmpty()
        // Fresh items win, but a null duration, thumbnail or size falls back to the cached item
        // with the same id; items only in the cache are dropped. Example: fresh duration null and
        // cached 12000 gives 12000.
        val mergedVideos = videos.map { item ->
            val prev = cachedMap[item.id] ?: return@map item
            item.copy(
                durationMs = item.durationMs ?: prev.durationMs,
                thumbnailBitmap = item.thumbnailBitmap ?: prev.thumbnailBitmap,
                fileSizeBytes = item.fileSizeBytes ?: prev.fileSizeBytes,
            )
        }
        dialogState = buildRemoteCameraVideoLoadState(
            activity,
            result = Result.success(mergedVideos),
            cameraDisplayName = request.cameraDisplayName,
            hasUnsupportedCameraWifi = request.hasUnsupportedCameraWifi,
            currentKind = request.currentKind
        )
        // The merged list is cached with a new fetch time before enrichment starts, so a failed or
        // cancelled enrichment still leaves the fresh list cached.
        if (cacheKey != null) {
            videoListCache[cacheKey] = RemoteCameraVideoListCacheEntry(
                videos = mergedVideos,
                cameraDisplayName = request.cameraDisplayName,
                fetchedAtMs = System.currentTimeMillis()
            )
        }
        if (!isActiveFlow(generation)) return
        enrichRemoteCameraVideoMetadataIfNeeded(
            currentSsid = request.currentSsid,
            videos = mergedVideos,
            cameraDisplayName = request.cameraDisplayName
        )
        // After enrichment, the dialog's list is written back to the cache only if it still shows
        // this camera connected with videos, replacing the per-item cache patches.
        if (cacheKey != null && isActiveFlow(generation)) {
            val enrichedState = dialogState
            if (enrichedState.connectionState == RemoteCameraConnectionState.CONNECTED &&
                enrichedState.cameraDisplayName == request.cameraDisplayName &&
                enrichedState.videos.isNotEmpty()
            ) {
                // 写回增强后的缓存，让下次进入 UI 直接复用
                videoListCache[cacheKey] = RemoteCameraVideoListCacheEntry(
                    videos = enrichedState.videos,
                    cameraDisplayName = request.cameraDisplayName,
                    fetchedAtMs = System.currentTimeMillis()
                )
            }
        }
    }

    private suspend fun enrichRemoteCameraVideoMetadataIfNeeded(
        currentSsid: String?,
        videos: List<CameraVideoItem>,
        cameraDisplayName: String
    ) {
        // Items are enriched one at a time, with a cancellation check before each call; any error
        // other than cancellation keeps the original item.
        videos.forEachIndexed { index, video ->
            coroutineContext.ensureActive()
            val enriched = try {
                remoteCameraBrandRouter.enrichVideoMetadata(
                    currentSsid = currentSsid,
                    pendingGoProWifiSsid = coordinatorState.pendingGoProWifiSsid,
                    item = video
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                video
            }
            // Nothing is written when the result equals the original item.
            if (enriched == video) return@forEachIndexed
            // The cache is patched by id on the currently cached list, or on the given list when
            // none is cached, keeping the original fetch time.
            if (currentSsid != null) {
                val cached = videoListCache[currentSsid]
                val baseList = cached?.videos ?: videos
                val idx = baseList.indexOfFirst { it.id == video.id }
                if (idx >= 0) {
                    val patched = baseList.toMutableList().also { it[idx] = enriched }
                    videoListCache[currentSsid] = RemoteCameraVideoListCacheEntry(
                        videos = patched,
                        cameraDisplayName = cameraDisplayName,
                        fetchedAtMs = cached?.fetchedAtMs ?: System.currentTimeMillis()
                    )
                }
            }
            // Once the dialog is hidden, disconnected or showing another camera, this return exits
            // the whole function and the remaining videos are not enriched; the cache was already
            // patched for this one.
            val state = dialogState
            if (!state.visible || state.connectionState != RemoteCameraConnectionState.CONNECTED ||
                state.cameraDisplayName != cameraDisplayName
            ) {
                return
            }
            // Fast path when the item is still at the same index; otherwise it is looked up by id,
            // and an id that is gone is ignored.
            if (index < state.videos.size && state.videos[index].id == video.id) {
                val updated = state.videos.toMutableList().also { it[index] = enriched }
                dialogState = state.copy(videos = updated)
            } else {
                val idx = state.videos.indexOfFirst { it.id == video.id }
                if (idx >= 0) {
                    val updated = state.videos.toMutableList().also { it[idx] = enriched }
                    dialogState = state.copy(videos = updated)
                }
            }
        }
    }

    private suspend fun runDiscoveryLoop(generation: Long, forceRestart: Boolean) {
        // This coroutine's own Job, compared with browserJob so the loop clears browserJob only
        // when no newer job has replaced it.
        val whileViewingCurrentSession = coroutineContext[Job]
        var discoveryStartedAtMs = System.currentTimeMillis()
        var loggedFirstCameraFound = false
        // The first tick may use the system's cached scan results before a fresh scan finishes.
        var useCachedScanOnFirstTick = true
        while (true) {
            // Stale generation: stop, releasing browserJob only if it is still this loop.
            if (!isActiveFlow(generation)) {
                if (browserJob == whileViewingCurrentSession) {
                    browserJob = null
                }
                return
            }
            val loopNow = System.currentTimeMillis()
            // Elapsed times in the logs are measured from the first tick.
            if (useCachedScanOnFirstTick) {
                discoveryStartedAtMs = loopNow
            }
            // The gap is measured from lastRemoteCameraScanRequestAtMs, and stateForThisTick
            // carries the new request time into this tick's BLE refresh and cached tick. Example:
            // last request at 10 000 ms and now 14 000 ms gives 4 000, below 5 000, so no scan is
            // requested.
            val shouldRequestWifiScan = loopNow - coordinatorState.lastRemoteCameraScanRequestAtMs >=
                REMOTE_CAMERA_SCAN_REQUEST_INTERVAL_MS
            val stateForThisTick = if (shouldRequestWifiScan) {
                coordinatorState.copy(lastRemoteCameraScanRequestAtMs = loopNow)
            } else {
                coordinatorState
            }
            // BLE 状态刷新与本轮 Wi‑Fi 扫描并行进行，扫描结果取到后再等待其结果。
            val bleRefreshDeferred = CoroutineScope(coroutineContext).async {
                BleRefreshDeferred(this@RemoteCameraSession, loopNow, stateForThisTick)()
            }
            var wifiScanRequested = false
            if (shouldRequestWifiScan) {
                // The request runs on IO; its Boolean decides whether the loop waits for scan
                // results below.
                wifiScanRequested = withContext(Dispatchers.IO) {
                    RequestedFreshWifiScan(this@RemoteCameraSession)()
                }
            }
            if (useCachedScanOnFirstTick) {
                // 首轮先用系统已缓存的扫描结果，命中已识别相机时可立即展示或加载视频。
                val cachedScanSummary = withContext(Dispatchers.IO) {
                    CachedScanSummary(this@RemoteCameraSession)()
                }
                // Cached results are used only when the current Wi-Fi is a recognized camera or
                // the summary names a remembered camera SSID; if the cached tick starts a video
                // load, the loop ends here.
                if (shouldUseInitialCachedDiscovery(cachedScanSummary)) {
                    val cachedTickResult = remoteCameraCoordinator.buildBrowserTickResult(
                        scanSummary = cachedScanSummary,
                        state = stateForThisTick,
                        preferDiscoveryList = forceRestart,
                        now = loopNow
                    )
                    if (applyDiscoveryTickResult(
                            cachedTickResult,
                            generation,
                            whileViewingCurrentSession,
                            discoveryStartedAtMs,
                            fromCachedScan = true
                        )
                    ) {
                        return
                    }
                }
                // Whether or not the cached tick was applied, later ticks use only fresh
                // summaries.
                useCachedScanOnFirstTick = false
            }
            // Waits for scan results only when this tick actually requested a scan.
            if (wifiScanRequested) {
                withContext(Dispatchers.IO) {
                    RunDiscoveryLoopAwaitScan(this@RemoteCameraSession)()
                }
            }
            val scanSummary = withContext(Dispatchers.IO) {
                ScanSummary(this@RemoteCameraSession)()
            }
            // Joined here so the BLE refresh overlapped the scan wait; its state is the base for
            // the prefetch and waiting-state updates.
            coordinatorState = bleRefreshDeferred.await()
            // 为尚无活跃 Job 的连接模式各启动一个 BLE 预取 Job。
            val activeBleModes = bleAccessJobs.filterValues { it?.isActive == true }.keys
            remoteCameraCoordinator.buildBlePrefetchRequests(
                coordinatorState,
                activeBleModes
            ).forEach { request ->
                val adapter = remoteCameraBleAdaptersByMode[request.connectMode] ?: return@forEach
                // The attempt is recorded in coordinator state before the job starts.
                coordinatorState = remoteCameraCoordinator.markBlePrefetchAttempt(coordinatorState, request)
                // Launched on scope, not in the loop, so it outlives this tick and the loop;
                // cancelBrowserWork cancels it through bleAccessJobs.
                bleAccessJobs[request.connectMode] = scope.launch {
                    RunDiscoveryLoopBleAccess(this@RemoteCameraSession, generation, request, adapter)()
                }
            }
            // Waiting state is refreshed with this tick's scan before the tick result is built
            // from it.
            coordinatorState = remoteCameraCoordinator.refreshBleWaitingState(
                now = loopNow,
                scanSummary = scanSummary,
                state = coordinatorState
            )
            val tickResult = remoteCameraCoordinator.buildBrowserTickResult(
                scanSummary = scanSummary,
                state = coordinatorState,
                preferDiscoveryList = forceRestart,
                now = loopNow
            )
            // Checked again because the scan and BLE waits may have spanned a dismiss or a new
            // open.
            if (!isActiveFlow(generation)) {
                if (browserJob == whileViewingCurrentSession) {
                    browserJob = null
                }
                return
            }
            if (applyDiscoveryTickResult(
                    tickResult,
                    generation,
                    whileViewingCurrentSession,
                    discoveryStartedAtMs,
                    fromCachedScan = false
                )
            ) {
                return
            }
            // Logs the time to the first connectable camera once per loop.
            if (!loggedFirstCameraFound && lastDiscoveredConnectableCameraCount > 0) {
                FileLog.d(
                    "RemoteCamera",
                    "discovery first-camera-found ms=${loopNow - discoveryStartedAtMs} " +
                        "count=$lastDiscoveredConnectableCameraCount"
                )
                loggedFirstCameraFound = true
            }
            // Polls every 2 000 ms; besides cancellation, the loop exits only on a load request or
            // a stale generation.
            delay(REMOTE_CAMERA_SCAN_POLL_MS)
        }
    }

    /** 应用一轮发现结果；若触发了视频加载则返回 true，表示发现循环应结束。 */
    private suspend fun applyDiscoveryTickResult(
        tickResult: RemoteCameraBrowserTickResult,
        generation: Long,
        launchedJob: Job?,
        discoveryStartedAtMs: Long,
        fromCachedScan: Boolean
    ): Boolean {
        // Both states come from the coordinator's tick result; cached-scan ticks get the
        // refreshing-cached-scan message instead.
        coordinatorState = tickResult.state
        dialogState = if (fromCachedScan) {
            withCachedDiscoveryMessage(tickResult.dialogState)
        } else {
            tickResult.dialogState
        }
        // Counted from the tick's own dialog state, which the cached-message swap does not change.
        lastDiscoveredConnectableCameraCount = tickResult.dialogState.connectableCameras.size
        FileLog.d(
            "RemoteCamera",
            "discovery tick ms=${System.currentTimeMillis() - discoveryStartedAtMs} " +
                "connectable=$lastDiscoveredConnectableCameraCount cached=$fromCachedScan"
        )
        val loadVideosRequest = tickResult.loadVideosRequest ?: return false
        // The load runs inside the discovery coroutine, so browserJob stays set until it finishes
        // and is then cleared only if it is still this job.
        loadRemoteCameraVideos(loadVideosRequest, generation)
        if (browserJob == launchedJob) {
            browserJob = null
        }
        return true
    }

    /**
     * True when the current SSID is already a recognized camera or the summary remembers a
     * non-blank camera SSID.
     */
    private fun shouldUseInitialCachedDiscovery(scanSummary: CameraWifiScanSummary): Boolean {
        if (remoteCameraBrandRouter.isRecognizedConnectedCamera(
                scanSummary.currentSsid,
                coordinatorState.pendingGoProWifiSsid
            )
        ) {
            return true
        }
        return !scanSummary.rememberedCameraSsid.isNullOrBlank()
    }

    private fun withCachedDiscoveryMessage(state: RemoteCameraDialogState): RemoteCameraDialogState {
        // Only scanning states get the message, so a loaded or error state from the cached scan
        // keeps its own text.
        if (!state.showScanningIndicator) {
            return state
        }
        return state.copy(message = activity.getString(R.string.camera_session_refreshing_cached_scan))
    }

    companion object {
        /**
         * Delay before dismiss releases a bound camera network; open cancels the pending release.
         */
        private const val REMOTE_CAMERA_BINDING_GRACE_MS = 90_000L
        private const val REMOTE_CAMERA_BLE_SCAN_INTERVAL_MS = 8_000L
        const val REMOTE_CAMERA_HEARTBEAT_INTERVAL_MS = 12_000L
        /**
         * Pause between discovery ticks.
         */
        private const val REMOTE_CAMERA_SCAN_POLL_MS = 2_000L
        /**
         * Minimum gap between fresh Wi-Fi scan requests during discovery.
         */
        private const val REMOTE_CAMERA_SCAN_REQUEST_INTERVAL_MS = 5_000L
        private const val REMOTE_CAMERA_SCAN_RESULT_TIMEOUT_MS = 2_500L
        /**
         * Tag for heartbeat failure logs; other logs go through FileLog with their own tag.
         */
        private const val TAG = "ActionMoments"
    }
}
