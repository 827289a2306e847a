/*
 * Adapts queryVideosForVolume to the same three-argument shape, but it always passes isUsbVolume
 * as true, whatever flag it receives, so each volume is queried as USB.
 */
package com.ixrotra.actionmoments.media

import android.content.Context
import com.ixrotra.actionmoments.camera.CameraVideoItem

private class UsbBucketVideoQuery(
  private val context: Context,
) : (String, Boolean, Int) -> List<CameraVideoItem> {
  override fun invoke(volumeName: String, isUsbBucket: Boolean, remainingCapacity: Int): List<CameraVideoItem> =
    queryVideosForVolume(
      context = context,
      volumeName = volumeName,
      isUsbVolume = true,
      remainingCapacity = remainingCapacity,
    )
}
