/*
 * Each invocation calls open(true) on the held session. What the flag means is decided inside
 * RemoteCameraSession.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.RemoteCameraSession

// 打开远程相机页：仅转发到 RemoteCameraSession.open（入口 MainActivity）。
internal class OpenRemoteCameraAction(
    private val remoteCameraSession: RemoteCameraSession,
) : () -> Unit {
    override fun invoke() {
        remoteCameraSession.open(true)
    }
}
