/*
 * Callback object that does nothing and returns Unit when invoked.
 */
package com.ixrotra.actionmoments.ui

internal object HelpAmButtonShowcaseClick : () -> Unit {
    override fun invoke() = Unit
}
