/*
 * Names two external source kinds: USB OTG and direct camera.
 */
package com.ixrotra.actionmoments.ui

internal enum class ExternalSourceOption {
    USB_OTG,
    CAMERA_DIRECT
}
