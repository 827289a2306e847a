/*
 * No-op callback object, returning Unit whenever it is invoked.
 */
package com.ixrotra.actionmoments.ui

internal object HelpTemplateChipShowcaseClick : () -> Unit {
    override fun invoke() = Unit
}
