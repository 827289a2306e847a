/*
 * Adapts queryVideosForVolume to a three-argument function, forwarding the volume name, the USB
 * flag it receives and the remaining capacity, together with the held Context.
 */
package com.ixrotra.actionmoments.media

import android.content.Context
import com.ixrotra.actionmoments.camera.CameraVideoItem

private class PhoneBucketVideoQuery(
  private val context: Context,
) : (String, Boolean, Int) -> List<CameraVideoItem> {
  override fun invoke(volumeName: String, isUsbBucket: Boolean, remainingCapacity: Int): List<CameraVideoItem> =
    queryVideosForVolume(
      context = context,
      volumeName = volumeName,
      isUsbVolume = isUsbBucket,
      remainingCapacity = remainingCapacity,
    )
}
