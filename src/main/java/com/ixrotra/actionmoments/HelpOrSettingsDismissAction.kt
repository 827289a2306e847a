/*
 * A back/dismiss callback that closes one layer per call, with help taking priority over settings.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.MainActivity.Companion.setShowHelp
import com.ixrotra.actionmoments.MainActivity.Companion.setShowSettings

internal class HelpOrSettingsDismissAction(
    private val showHelp: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // If both help and settings are open, the first call closes help and a second call closes
        // settings.
        if (getShowHelp(showHelp)) {
            setShowHelp(showHelp, false)
        } else {
            setShowSettings(showSettings, false)
        }
    }
}
