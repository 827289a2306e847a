/*
 * Accepts regular files whose names pass looksLikeVideoFile; directories are rejected.
 */
package com.ixrotra.actionmoments.media

import java.io.File

private object UsbRescanVideoFileFilter : (File) -> Boolean {
  override fun invoke(file: File): Boolean = file.isFile && file.name.looksLikeVideoFile()
}
