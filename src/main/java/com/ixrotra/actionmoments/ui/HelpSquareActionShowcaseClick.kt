package com.ixrotra.actionmoments.ui

/**
 * No-op click handler for the square action shown in help.
 */
private object HelpSquareActionShowcaseClick : () -> Unit {
    override fun invoke() = Unit
}
