/*
 * Permission callback that ignores the requested permissions and does nothing.
 */
package com.ixrotra.actionmoments

internal object NoOpPermissionCallback : (Array<String>) -> Unit {
    override fun invoke(it: Array<String>) = Unit
}
