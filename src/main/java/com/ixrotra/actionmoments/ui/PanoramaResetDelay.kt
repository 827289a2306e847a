/*
 * Waits 90 ms, then turns sensor rotation back on for the panorama.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetPanoramaUseSensorRotation(panoramaUseSensorRotation: MutableState<Boolean>) {
    delay(90)
    panoramaUseSensorRotation.value = true
}
