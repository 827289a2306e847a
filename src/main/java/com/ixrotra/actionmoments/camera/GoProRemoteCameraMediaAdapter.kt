/*
 * Exposes the remote camera service through the generic media-adapter interface. Listing,
 * heartbeat, metadata enrichment and analysis preparation pass straight to the service, so
 * connection matching is the only logic of its own.
 */
package com.ixrotra.actionmoments.camera

class GoProRemoteCameraMediaAdapter(
    private val service: GoProCameraRemoteService
) : RemoteCameraMediaAdapter {

    override val cameraDisplayName: String = service.cameraDisplayName

    override fun matchesConnection(
        currentSsid: String?,
        pendingGoProWifiSsid: String?,
        knownCameraDisplayName: String?
    ): Boolean {
        // Matches when the current SSID equals the pending GoPro SSID ignoring case, when it looks
        // like a GoPro SSID, or when the known display name contains this camera's name. A null
        // current SSID never passes the first test.
        return (pendingGoProWifiSsid != null && pendingGoProWifiSsid.equals(currentSsid, ignoreCase = true)) ||
            SupportedCameraWifiDetector.isGoProSsid(currentSsid) ||
            knownCameraDisplayName?.contains(cameraDisplayName, ignoreCase = true) == true
    }

    override suspend fun listVideos(): List<CameraVideoItem> {
        return service.listVideos()
    }

    override suspend fun sendHeartbeat() {
        service.sendHeartbeat()
    }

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
}
