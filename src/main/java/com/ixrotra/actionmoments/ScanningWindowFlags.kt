/*
 * Ties the keep-screen-on window flag to scanning: the flag is set while scanning, and cleared
 * when scanning stops, which also resets the sampling preview.
 */
package com.ixrotra.actionmoments

import android.view.WindowManager

import androidx.compose.runtime.MutableState

import com.ixrotra.actionmoments.processing.SamplingPreviewController

fun scanningWindowFlags(
    activity: MainActivity,
    samplingPreview: SamplingPreviewController,
    scanning: MutableState<Boolean>
) {
    // The early return means the preview is reset only on the not-scanning path.
    if (readScanning(scanning)) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        return
    }
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    samplingPreview.reset()
}
