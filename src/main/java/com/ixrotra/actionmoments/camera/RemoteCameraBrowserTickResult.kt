/*
 * Carries the next coordinator and dialog state, plus an optional video load request.
 */
package com.ixrotra.actionmoments.camera

data class RemoteCameraBrowserTickResult(
    val state: RemoteCameraCoordinatorState,
    val dialogState: RemoteCameraDialogState,
    val loadVideosRequest: RemoteCameraVideoLoadRequest? = null
)
