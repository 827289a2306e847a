/*
 * Answers whether a named volume is USB by passing it, with the held StorageManager, to
 * isUsbVolume.
 */
package com.ixrotra.actionmoments.media

import android.os.storage.StorageManager

private class PhoneBucketUsbCheck(
  private val storageManager: StorageManager,
) : (String) -> Boolean {
  override fun invoke(volumeName: String): Boolean = isUsbVolume(volumeName, storageManager)
}
