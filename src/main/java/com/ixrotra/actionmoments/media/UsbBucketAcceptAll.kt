/*
 * Volume predicate that answers true for every name it is given.
 */
package com.ixrotra.actionmoments.media

private object UsbBucketAcceptAll : (String) -> Boolean {
  override fun invoke(volumeName: String): Boolean = true
}
