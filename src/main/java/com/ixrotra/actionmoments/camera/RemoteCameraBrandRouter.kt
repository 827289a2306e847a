/*
 * Routes remote camera media operations to one RemoteCameraMediaAdapter, picked from the current
 * SSID, the pending GoPro SSID and the display name stored for that SSID. The adapter is resolved
 * again on every call, and nothing is cached between calls. The naming helpers fall back from
 * stored knowledge to SSID detection, then the raw SSID, then an adapter name or a string
 * resource.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import com.ixrotra.actionmoments.R

class RemoteCameraBrandRouter(
    context: Context,
    private val cameraKnowledgeStore: CameraConnectionKnowledgeStore,
    private val adapters: List<RemoteCameraMediaAdapter>
) {
    private val appContext = context.applicationContext

    /**
     * Example: a null display name with an SSID the detector maps to null returns the SSID itself;
     * if both are null, it returns the localized fallback label.
     */
    fun cameraLabel(
        cameraDisplayName: String?,
        fallbackSsid: String? = null
    ): String = cameraDisplayName
        ?: SupportedCameraWifiDetector.cameraDisplayName(fallbackSsid)
        ?: fallbackSsid
        ?: appContext.getString(R.string.camera_brand_fallback_label)

    fun isGoProConnectionSsid(currentSsid: String?, pendingGoProWifiSsid: String?): Boolean {
        // Only the first adapter whose name contains GoPro is consulted; with no such adapter the
        // result is false rather than an error.
        val adapter = adapters.firstOrNull { it.cameraDisplayName.contains("GoPro", ignoreCase = true) }
        return adapter?.matchesConnection(
            currentSsid = currentSsid,
            pendingGoProWifiSsid = pendingGoProWifiSsid,
            knownCameraDisplayName = cameraKnowledgeStore.findBySsid(currentSsid)?.cameraDisplayName
        ) == true
    }

    // Falls back to the Insta360 adapter when no adapter claims the connection.
    private fun resolveAdapter(
        currentSsid: String?,
        pendingGoProWifiSsid: String?
    ): RemoteCameraMediaAdapter {
        val knownCameraDisplayName = cameraKnowledgeStore.findBySsid(currentSsid)?.cameraDisplayName
        // The fallback first call throws NoSuchElementException when no adapter name contains
        // Insta360, so the list must include one whenever no adapter matches.
        return adapters.firstOrNull {
            it.matchesConnection(
                currentSsid = currentSsid,
                pendingGoProWifiSsid = pendingGoProWifiSsid,
                knownCameraDisplayName = knownCameraDisplayName
            )
        } ?: adapters.first { it.cameraDisplayName.contains("Insta360", ignoreCase = true) }
    }

    suspend fun listVideos(
        currentSsid: String?,
        pendingGoProWifiSsid: String?
    ): List<com.ixrotra.actionmoments.camera.CameraVideoItem> {
        // Because resolution happens per call, a changed SSID between calls can send listing and
        // download to different adapters.
        return resolveAdapter(currentSsid, pendingGoProWifiSsid).listVideos()
    }

    suspend fun sendHeartbeat(currentSsid: String?, pendingGoProWifiSsid: String?) {
        resolveAdapter(currentSsid, pendingGoProWifiSsid).sendHeartbeat()
    }

    suspend fun enrichVideoMetadata(
        currentSsid: String?,
        pendingGoProWifiSsid: String?,
        item: com.ixrotra.actionmoments.camera.CameraVideoItem
    ): com.ixrotra.actionmoments.camera.CameraVideoItem {
        return resolveAdapter(currentSsid, pendingGoProWifiSsid).enrichVideoMetadata(item)
    }

    suspend fun prepareVideoForAnalysis(
        currentSsid: String?,
        pendingGoProWifiSsid: String?,
        item: com.ixrotra.actionmoments.camera.CameraVideoItem,
        protectedFileNames: Set<String> = emptySet(),
        onProgress: suspend (RemoteDownloadProgress) -> Unit
    ): com.ixrotra.actionmoments.camera.AnalysisCacheResult {
        return resolveAdapter(currentSsid, pendingGoProWifiSsid)
            .prepareVideoForAnalysis(
                item = item,
                protectedFileNames = protectedFileNames,
                onProgress = onProgress
            )
    }

    fun remoteCameraServiceDisplayName(
        currentSsid: String?,
        pendingGoProWifiSsid: String?
    ): String {
        return resolveAdapter(currentSsid, pendingGoProWifiSsid).cameraDisplayName
    }

    fun resolveConnectedCameraName(
        currentSsid: String?,
        pendingGoProWifiSsid: String?
    ): String? {
        val knownCameraDisplayName = cameraKnowledgeStore.findBySsid(currentSsid)?.cameraDisplayName
        // The pending match ignores case and needs a non-null current SSID, so a null SSID never
        // resolves to GoPro.
        val isPendingGoProWifi = currentSsid != null &&
            pendingGoProWifiSsid?.equals(currentSsid, ignoreCase = true) == true
        return knownCameraDisplayName
            ?: if (isPendingGoProWifi) {
                "GoPro"
            } else {
                // The chain ends in the resolved adapter's non-null display name, so this function
                // returns a value unless adapter resolution throws.
                SupportedCameraWifiDetector.cameraDisplayName(currentSsid)
                    ?: currentSsid
                    ?: remoteCameraServiceDisplayName(currentSsid, pendingGoProWifiSsid)
            }
    }

    fun isRecognizedConnectedCamera(
        currentSsid: String?,
        pendingGoProWifiSsid: String?
    ): Boolean {
        // Any one signal suffices, checked in order with short-circuiting: a case-insensitive
        // pending SSID match, a stored entry, or DIRECT_SUPPORTED classification against the
        // stored direct SSIDs.
        return currentSsid != null && (
            pendingGoProWifiSsid?.equals(currentSsid, ignoreCase = true) == true ||
                cameraKnowledgeStore.findBySsid(currentSsid) != null ||
                SupportedCameraWifiDetector.classifySsid(
                    ssid = currentSsid,
                    knownDirectSsids = cameraKnowledgeStore.getKnownDirectSsids()
                ) == com.ixrotra.actionmoments.camera.CameraWifiKind.DIRECT_SUPPORTED
            )
    }
}
