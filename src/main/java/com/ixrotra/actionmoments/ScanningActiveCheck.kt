package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

// Produces a scanning-active predicate for sampling preview gating.
internal class ScanningActiveCheck(
    private val isActiveRequest: () -> Boolean,
    private val scanningState: MutableState<Boolean>
) : () -> Boolean {
    /**
     * Both must hold: a capture goes ahead only if this request is still active and scanning is
     * still on at the moment of the check.
     */
    override fun invoke(): Boolean = isActiveRequest() && isScanning(scanningState)
}
