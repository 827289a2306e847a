/*
 * Effect cleanup that replaces the session's Wi-Fi permission hook with a no-op, so requests made
 * after disposal launch nothing.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.DisposableEffectResult

import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class RemoteCameraDisposable(
    private val remoteCameraSession: RemoteCameraSession
) : DisposableEffectResult {
    override fun dispose() {
        remoteCameraSession.requestWifiPermissions = NoOpPermissionCallback
    }
}
