/*
 * Logs a warning for a volume whose query threw, giving the exception message or, when that is
 * null, its class name.
 */
package com.ixrotra.actionmoments.media

import com.ixrotra.actionmoments.util.FileLog

private object PhoneBucketFailureLogger : (String, Throwable) -> Unit {
  override fun invoke(volumeName: String, throwable: Throwable) {
    FileLog.w(
      "PhoneVideoLibrary",
      "skip volume query volume=$volumeName reason=${throwable.message ?: throwable.javaClass.simpleName}",
    )
  }
}
