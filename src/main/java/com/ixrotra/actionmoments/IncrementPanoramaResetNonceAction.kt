/*
 * Zero-argument action that raises the panorama reset counter by one, reading and writing it
 * through MainActivity helpers.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

class IncrementPanoramaResetNonceAction(
    private val panoramaResetNonce: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        MainActivity.setPanoramaResetNonce(panoramaResetNonce, MainActivity.panoramaResetNonce(panoramaResetNonce) + 1)
    }
}
