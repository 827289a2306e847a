package com.ixrotra.actionmoments

import android.net.Uri

private suspend fun inspectedPanoramaInfo(
    activity: MainActivity,
    uri: Uri,
): PanoramaVideoInfo {
    // Any failure, including cancellation, yields a non-panorama result with null fields and empty
    // markers instead of throwing.
    return runCatching {
        inspectPanoramaVideo(activity, uri)
    }.getOrElse {
        PanoramaVideoInfo(
            false,
            null,
            null,
            PanoramaMetadataMarkers(),
        )
    }
}
