/*
 * Picks one of two Wi-Fi settings destinations: PANEL or SETTINGS.
 */
package com.ixrotra.actionmoments.camera

internal enum class WifiSettingsDestination {
    PANEL,
    SETTINGS,
}
