/*
 * Wraps setScanning in a (Boolean) -> Unit so the flag can be passed as a callback.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

// Sets the scanning flag.
internal class ScanningStateSetter(
    private val scanningState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        setScanning(scanningState, value)
    }
}
