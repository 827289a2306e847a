/*
 * Decides whether the current player video gets panorama inspection and publishes the result into
 * Compose state. Both exit paths set the reset nonce back to 0.
 */
package com.ixrotra.actionmoments

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.processing.isRemoteMediaUri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Panorama inspection only runs for local, non-camera videos with premium unlocked.
internal suspend fun loadPanoramaVideoInfo(
    activity: MainActivity,
    activePlayerVideo: Uri?,
    remoteCameraSession: RemoteCameraSession,
    isPremiumUnlocked: Boolean,
    panoramaVideoInfo: MutableState<PanoramaVideoInfo?>,
    panoramaResetNonce: MutableState<Int>,
) {
    val sourceUri = activePlayerVideo
    // Any one of these conditions is enough to skip inspection: no video, a remote URI, selected
    // camera metadata, or premium not unlocked.
    if (
        sourceUri == null ||
        sourceUri.isRemoteMediaUri() ||
        remoteCameraSession.selectedVideoMetadata != null ||
        !isPremiumUnlocked
    ) {
        // Clearing the info means a result from a previous video is not left showing.
        panoramaVideoInfo.value = null
        panoramaResetNonce.value = 0
        return
    }
    // The file is inspected on the IO dispatcher. withContext then resumes on the caller's context
    // for the state writes below.
    val info = withContext(Dispatchers.IO) {
        inspectPanoramaVideo(activity, sourceUri)
    }
    panoramaVideoInfo.value = info
    panoramaResetNonce.value = 0
}
