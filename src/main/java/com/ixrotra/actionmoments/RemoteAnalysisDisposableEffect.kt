/*
 * Undoes the remote-analysis hookup on dispose by putting the no-op handler back into the
 * session's request callback.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.DisposableEffectResult

import com.ixrotra.actionmoments.camera.RemoteCameraSession

class RemoteAnalysisDisposableEffect(
    private val remoteCameraSession: RemoteCameraSession
) : DisposableEffectResult {
    override fun dispose() {
        remoteCameraSession.onRequestRemoteAnalysis = RemoteAnalysisNoOpHandler
    }
}
