/*
 * Inspects a video's panorama info, returning a fixed default info whenever inspection throws.
 */
package com.ixrotra.actionmoments

import android.net.Uri

internal fun MainActivity.inspectedPanoramaInfo(uri: Uri): PanoramaVideoInfo =
    runCatching { inspectPanoramaVideo(this, uri) }.getOrDefault(
        PanoramaVideoInfo(false, null, null, PanoramaMetadataMarkers())
    )
