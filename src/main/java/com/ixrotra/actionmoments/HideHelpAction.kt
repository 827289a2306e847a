package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

/**
 * Closes help only. Settings is left as it is, unlike HelpOrSettingsDismissAction.
 */
private class HideHelpAction(
    private val showHelp: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowHelp(showHelp, false)
    }
}
