/*
 * Forwards every media call to the Insta360 remote service. The adapter itself adds only the rule
 * for recognizing an active Insta360 connection.
 */
package com.ixrotra.actionmoments.camera

class Insta360RemoteCameraMediaAdapter(
    private val service: Insta360CameraRemoteService
) : RemoteCameraMediaAdapter {
    override val cameraDisplayName: String = service.cameraDisplayName

    override fun matchesConnection(
        currentSsid: String?,
        pendingGoProWifiSsid: String?,
        knownCameraDisplayName: String?
    ): Boolean {
        // Matches if the known name contains this display name, ignoring case, or if the current
        // SSID maps to exactly this name. pendingGoProWifiSsid is never read.
        return knownCameraDisplayName?.contains(cameraDisplayName, ignoreCase = true) == true ||
            SupportedCameraWifiDetector.cameraDisplayName(currentSsid) == cameraDisplayName
    }

    override suspend fun listVideos(): List<CameraVideoItem> = service.listVideos()

    override suspend fun enrichVideoMetadata(item: CameraVideoItem): CameraVideoItem {
        return service.enrichVideoMetadata(item)
    }

    override suspend fun prepareVideoForAnalysis(
        item: CameraVideoItem,
        protectedFileNames: Set<String>,
        onProgress: suspend (RemoteDownloadProgress) -> Unit
    ): AnalysisCacheResult {
        return service.prepareVideoForAnalysis(item, protectedFileNames, onProgress)
    }

    override suspend fun sendHeartbeat() {
        service.sendHeartbeat()
    }
}
