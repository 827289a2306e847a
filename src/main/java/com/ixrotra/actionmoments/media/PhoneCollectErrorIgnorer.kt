/*
 * Error handler that drops every per-volume failure without logging or rethrowing it.
 */
package com.ixrotra.actionmoments.media

internal object PhoneCollectErrorIgnorer : (String, Throwable) -> Unit {
  override fun invoke(volumeName: String, error: Throwable) = Unit
}
