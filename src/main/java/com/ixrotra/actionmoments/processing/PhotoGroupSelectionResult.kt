/*
 * Holds the frame times to extract and the recommended photo-group size.
 */
package com.ixrotra.actionmoments.processing

internal data class PhotoGroupSelectionResult(
    val frames: List<PhotoGroupFrameRequest>,
    val targetCount: Int,
)
