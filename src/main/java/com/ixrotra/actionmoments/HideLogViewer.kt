/*
 * Invoking this callable sets the shared showLogViewer flag to false.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

internal class HideLogViewer(
    private val showLogViewer: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLogViewer.value = false
    }
}
