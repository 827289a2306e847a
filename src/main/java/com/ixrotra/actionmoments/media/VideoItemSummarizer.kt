/*
 * Summarizes an item as displayName|capturedAt|size, writing na for a missing time or size, for
 * example clip.mp4|na|2048.
 */
package com.ixrotra.actionmoments.media

import com.ixrotra.actionmoments.camera.CameraVideoItem

private object VideoItemSummarizer : (CameraVideoItem) -> CharSequence {
  override fun invoke(item: CameraVideoItem): CharSequence {
    val capturedAt = item.capturedAtEpochMs?.toString() ?: "na"
    val size = item.fileSizeBytes?.toString() ?: "na"
    return "${item.displayName}|$capturedAt|$size"
  }
}
