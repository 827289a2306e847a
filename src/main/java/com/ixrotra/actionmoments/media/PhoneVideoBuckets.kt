/*
 * Holds phone videos split into local and USB lists, both empty by default.
 */
package com.ixrotra.actionmoments.media

import com.ixrotra.actionmoments.camera.CameraVideoItem

data class PhoneVideoBuckets(
    val localVideos: List<CameraVideoItem> = emptyList(),
    val usbVideos: List<CameraVideoItem> = emptyList()
)
