/*
 * Exposes the scan request id state as a function, read through MainActivity on every call.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

class ActiveRequestIdProvider(
    private val scanRequestIdState: MutableState<Long>,
) : () -> Long {
    override fun invoke(): Long {
        return MainActivity.appScreenScanRequestId(scanRequestIdState)
    }
}
