package com.ixrotra.actionmoments.ui

/**
 * No-op click handler for the template chip shown in help.
 */
private object HelpTemplateChipShowcaseClick : () -> Unit {
    override fun invoke() = Unit
}
