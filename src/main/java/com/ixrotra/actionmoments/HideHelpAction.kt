/*
 * A callback that sets the help flag to false and leaves settings as they are.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.MainActivity.Companion.setShowHelp

internal class HideHelpAction(
    private val showHelp: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowHelp(showHelp, false)
    }
}
