/*
 * Keeps a remote camera session alive by sending heartbeats while the owner is resumed.
 * repeatOnLifecycle cancels the loop when the owner leaves RESUMED and restarts it on the next
 * resume, and the flag check skips all of this.
 */
package com.ixrotra.actionmoments

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.ixrotra.actionmoments.camera.RemoteCameraSession

import kotlinx.coroutines.delay

internal suspend fun keepRemoteCameraAlive(
    shouldKeepRemoteCameraAlive: Boolean,
    lifecycleOwner: LifecycleOwner,
    remoteCameraSession: RemoteCameraSession,
) {
    if (!shouldKeepRemoteCameraAlive) return
    // Sends a heartbeat every 12 seconds while the screen is resumed.
    lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        while (true) {
            remoteCameraSession.runHeartbeatOnce()
            delay(12_000L)
        }
    }
}
