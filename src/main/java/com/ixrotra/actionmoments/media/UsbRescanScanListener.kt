/*
 * Scan callback shared across a batch of paths; it resumes the waiting coroutine with the path
 * count once the last scan completes.
 */
package com.ixrotra.actionmoments.media

import android.media.MediaScannerConnection
import android.net.Uri
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

private class UsbRescanScanListener(
  private val pending: AtomicInteger,
  private val continuation: CancellableContinuation<Int>,
  private val pathList: List<String>,
) : MediaScannerConnection.OnScanCompletedListener {
  override fun onScanCompleted(path: String?, uri: Uri?) {
    // With pending starting at 3, only the third callback resumes, and it skips the resume if the
    // coroutine was cancelled.
    if (pending.decrementAndGet() == 0 && continuation.isActive) {
      continuation.resume(pathList.size)
    }
  }
}
