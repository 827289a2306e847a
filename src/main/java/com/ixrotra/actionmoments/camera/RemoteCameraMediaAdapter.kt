/*
 * Declares what the remote browser needs from one connected camera. It keeps the link alive, lists
 * videos and fills in their metadata. It checks that the current Wi-Fi is still the camera locked
 * at discovery, and fetches or reuses a video into an analysis cache while reporting progress.
 */
package com.ixrotra.actionmoments.camera

/**
 * 远程相机媒体访问的抽象：保活、读取视频清单、补齐元数据、
 * 校验连接是否对应同一台相机，以及把所选视频准备到本地解析缓存。
 */
interface RemoteCameraMediaAdapter {
    val cameraDisplayName: String

    /**
     * 维持与相机之间连接的保活。
     */
    suspend fun sendHeartbeat()

    /**
     * 从相机媒体目录读取视频清单。
     */
    suspend fun listVideos(): List<CameraVideoItem>

    /**
     * 为单个条目补齐元数据。
     */
    suspend fun enrichVideoMetadata(item: CameraVideoItem): CameraVideoItem

    /**
     * 校验当前连接的相机标识是否还是我们发现流程最初锁定的那台相机。
     */
    fun matchesConnection(
        currentSsid: String?,
        pendingGoProWifiSsid: String?,
        knownCameraDisplayName: String?,
    ): Boolean

    /**
     * 下载或复用视频，直到它进入真正可分析的缓存文件。
     */
    suspend fun prepareVideoForAnalysis(
        item: CameraVideoItem,
        protectedFileNames: Set<String> = emptySet(),
        onProgress: suspend (RemoteDownloadProgress) -> Unit,
    ): AnalysisCacheResult
}
