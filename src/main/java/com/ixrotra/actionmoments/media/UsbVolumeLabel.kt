/*
 * Names a volume by its UUID; when the UUID is null it uses the volume's description for the held
 * Context instead.
 */
package com.ixrotra.actionmoments.media

import android.content.Context
import android.os.storage.StorageVolume

private class UsbVolumeLabel(
  private val context: Context,
) : (StorageVolume) -> CharSequence {
  override fun invoke(volume: StorageVolume): CharSequence = volume.uuid ?: volume.getDescription(context)
}
