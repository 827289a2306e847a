/*
 * A callback of the remote-analysis request type that accepts a launch and an optional camera
 * item, ignores both, and returns Unit.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.CameraVideoItem
import com.ixrotra.actionmoments.camera.RemoteCameraAnalysisLaunch

internal object RemoteAnalysisNoOpHandler : (RemoteCameraAnalysisLaunch, CameraVideoItem?) -> Unit {
    override fun invoke(
        launch: RemoteCameraAnalysisLaunch,
        item: CameraVideoItem?
    ) = Unit
}
