/*
 * Sets the preview to the selected video, or else to the analysis source; if both are null, the
 * existing preview is left unchanged.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableState

internal fun resolvePreviewVideo(
    selectedVideo: MutableState<Uri?>,
    analysisSourceVideo: MutableState<Uri?>,
    previewVideo: MutableState<Uri?>
) {
    val resolvedPreviewVideo = selectedVideo.value ?: analysisSourceVideo.value
    if (resolvedPreviewVideo != null) {
        previewVideo.value = resolvedPreviewVideo
    }
}
