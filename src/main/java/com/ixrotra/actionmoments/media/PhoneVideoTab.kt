/*
 * Two-valued choice between the LOCAL and USB phone video tabs.
 */
package com.ixrotra.actionmoments.media

enum class PhoneVideoTab {
  LOCAL,
  USB,
}
