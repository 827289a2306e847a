package com.ixrotra.actionmoments

import android.net.Uri

/**
 * Any exception during inspection yields a non-panorama result with no metadata.
 */
private fun inspectedPanoramaInfo(activity: MainActivity, uri: Uri): PanoramaVideoInfo =
    runCatching { inspectPanoramaVideo(activity, uri) }.getOrDefault(
        PanoramaVideoInfo(false, null, null, PanoramaMetadataMarkers())
    )
