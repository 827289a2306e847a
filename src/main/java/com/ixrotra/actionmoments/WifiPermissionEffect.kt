/*
 * Effect body that routes the remote camera session's Wi-Fi permission requests to an activity
 * result launcher, and returns the cleanup that resets the hook to a no-op.
 */
package com.ixrotra.actionmoments

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class WifiPermissionEffect(
    private val remoteCameraSession: RemoteCameraSession,
    private val wifiPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        // Set on every effect start, so a restarted effect installs the current launcher.
        remoteCameraSession.requestWifiPermissions =
            WifiPermissionRequester(wifiPermissionLauncher)
        return RemoteCameraDisposable(remoteCameraSession)
    }
}
