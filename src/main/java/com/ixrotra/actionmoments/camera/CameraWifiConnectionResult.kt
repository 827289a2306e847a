/*
 * Outcomes of one connect attempt: bound network, timeout, or refusal.
 */
package com.ixrotra.actionmoments.camera

import android.net.Network

sealed interface CameraWifiConnectionResult {
    data class Connected(val network: Network) : CameraWifiConnectionResult
    data object TimedOut : CameraWifiConnectionResult
    data object Unavailable : CameraWifiConnectionResult
}
