/*
 * Closes the settings screen by setting its visibility state to false through MainActivity.
 */
package com.ixrotra.actionmoments

internal class CloseSettingsAction(
    private val showSettings: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
    MainActivity.setShowSettings(showSettings, false)
    }
}
