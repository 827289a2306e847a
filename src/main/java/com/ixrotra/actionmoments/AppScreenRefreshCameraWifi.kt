/*
 * Asks the remote camera session once, on first composition, to refresh its connected camera Wi-Fi
 * state.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.ixrotra.actionmoments.camera.RemoteCameraSession

@Composable
internal fun AppScreenRefreshCameraWifi(

    remoteCameraSession: RemoteCameraSession,

) {
    LaunchedEffect(Unit) {
        remoteCameraSession.refreshConnectedCameraWifiState()
    }
}
