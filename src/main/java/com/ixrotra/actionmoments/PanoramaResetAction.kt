/*
 * Signals a panorama reset by incrementing a shared counter, so each call yields a new value even
 * when repeated.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

private class PanoramaResetAction(
    private val panoramaResetNonce: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        panoramaResetNonce.value = panoramaResetNonce.value + 1
    }
}
