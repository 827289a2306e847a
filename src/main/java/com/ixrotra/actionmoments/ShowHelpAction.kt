/*
 * Opens help by setting its visibility state to true through MainActivity.
 */
package com.ixrotra.actionmoments

internal class ShowHelpAction(
    private val showHelp: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
    MainActivity.setShowHelp(showHelp, true)
    }
}
