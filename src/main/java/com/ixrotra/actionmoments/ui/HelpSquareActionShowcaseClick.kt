/*
 * Callback object whose invoke does nothing, for places needing a handler.
 */
package com.ixrotra.actionmoments.ui

internal object HelpSquareActionShowcaseClick : () -> Unit {
    override fun invoke() = Unit
}
