package com.ixrotra.actionmoments

import android.net.Uri
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.processing.isRemoteMediaUri

/**
 * Where a rerun's progress starts: 0.60 for a picked video whose metadata the camera session has
 * verified, as the analyze button and the depth change use; 0 otherwise.
 */
internal fun resumeBaseFraction(remoteCameraSession: RemoteCameraSession, video: Uri): Float =
    if (remoteCameraSession.selectedVideoMetadata != null && !video.isRemoteMediaUri()) 0.60f else 0f
