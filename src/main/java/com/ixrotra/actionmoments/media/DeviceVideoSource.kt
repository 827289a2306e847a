/*
 * Names the two device video sources that a dialog spec can be resolved for.
 */
package com.ixrotra.actionmoments.media

enum class DeviceVideoSource {
    LOCAL,
    USB
}
