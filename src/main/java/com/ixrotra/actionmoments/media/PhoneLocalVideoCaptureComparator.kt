/*
 * Orders video items newest first by capture time; a missing time counts as 0, so it sorts after
 * any positive time.
 */
package com.ixrotra.actionmoments.media

import com.ixrotra.actionmoments.camera.CameraVideoItem

private class PhoneLocalVideoCaptureComparator : Comparator<CameraVideoItem> {
  override fun compare(a: CameraVideoItem, b: CameraVideoItem): Int {
    // Descending: newest first
    return compareValues(b.capturedAtEpochMs ?: 0L, a.capturedAtEpochMs ?: 0L)
  }
}
