/*
 * Cached video list for one SSID, with its fetch time.
 */
package com.ixrotra.actionmoments.camera

data class RemoteCameraVideoListCacheEntry(
    val videos: List<CameraVideoItem>,
    val cameraDisplayName: String,
    val fetchedAtMs: Long,
)
