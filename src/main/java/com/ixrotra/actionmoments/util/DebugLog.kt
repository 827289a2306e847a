package com.ixrotra.actionmoments.util

/**
 * Debug line for the camera's discovery and Bluetooth steps, kept in the app's log.
 */
fun debugLog(tag: String, message: String) {
    // Passes tag and message unchanged to FileLog.d.
    FileLog.d(tag, message)
}
