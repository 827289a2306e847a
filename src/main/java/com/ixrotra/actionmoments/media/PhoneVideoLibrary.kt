package com.ixrotra.actionmoments.media

import com.ixrotra.actionmoments.camera.CameraVideoItem

/**
 * Local and USB videos are kept apart; the label is null when no device is named.
 */
data class PhoneVideoLibrary(
    val localVideos: List<CameraVideoItem> = emptyList(),
    val usbVideos: List<CameraVideoItem> = emptyList(),
    val usbDeviceLabel: String? = null,
)
