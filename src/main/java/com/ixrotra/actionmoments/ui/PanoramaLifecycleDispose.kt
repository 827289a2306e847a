/*
 * Ends a lifecycle-bound panorama effect: it detaches the lifecycle observer so no further events
 * reach it, then pauses the spherical view's rendering.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView

class PanoramaLifecycleDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val currentView: SphericalGLSurfaceView
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Pausing after the observer is removed means no later lifecycle event can resume the view
        // once the effect is gone.
        currentView.onPause()
    }
}
