/*
 * Gives a volume's UUID, or null when the UUID is missing or blank.
 */
package com.ixrotra.actionmoments.media

import android.os.storage.StorageVolume

internal object UsbVolumeUuid : (StorageVolume) -> String? {
  override fun invoke(volume: StorageVolume): String? = volume.uuid?.takeIf { it.isNotBlank() }
}
