/*
 * Logs a warning for a USB-only volume whose query threw, with the exception message or, if that
 * is null, its class name.
 */
package com.ixrotra.actionmoments.media

import com.ixrotra.actionmoments.util.FileLog

private object UsbBucketFailureLogger : (String, Throwable) -> Unit {
  override fun invoke(volumeName: String, throwable: Throwable) {
    FileLog.w(
      "PhoneVideoLibrary",
      "skip usb-only volume query volume=$volumeName reason=${throwable.message ?: throwable.javaClass.simpleName}",
    )
  }
}
