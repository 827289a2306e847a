package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

// Checks whether this analysis request is still the current one and scanning is on.
internal class CurrentRequestCheck(
    private val requestId: Long,
    private val scanRequestIdState: MutableState<Long>,
    private val scanningState: MutableState<Boolean>
) : () -> Boolean {
    /**
     * Both checks are needed: a stale request ID means a newer scan has started, and a matching ID
     * with scanning off means this scan was stopped.
     */
    override fun invoke(): Boolean = getScanRequestId(scanRequestIdState) == requestId && isScanning(scanningState)
}
