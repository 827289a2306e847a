/*
 * Keeps only cache keys that have at least one non-whitespace character.
 */
package com.ixrotra.actionmoments.media

private object UsbCacheKeyFilter : (String) -> Boolean {
  override fun invoke(key: String): Boolean {
    return key.isNotBlank()
  }
}
