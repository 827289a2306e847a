/*
 * Holds local and external weights and whether the external Pro badge shows.
 */
package com.ixrotra.actionmoments.ui

internal data class HorizontalSourcePickerSpec(
    val localWeight: Float,
    val externalWeight: Float,
    val showExternalProBadge: Boolean
)
