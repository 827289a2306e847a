/*
 * Keeps only regular files, not directories, whose names pass looksLikeVideoFile.
 */
package com.ixrotra.actionmoments.media

import java.io.File

internal object UsbVideoFileFilter : (File) -> Boolean {
  override fun invoke(file: File): Boolean = file.isFile && file.name.looksLikeVideoFile()
}
