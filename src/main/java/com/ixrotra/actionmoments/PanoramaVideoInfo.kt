/*
 * Combines the panorama flag, optional projection, optional dimensions and metadata markers.
 */
package com.ixrotra.actionmoments

data class PanoramaVideoInfo(
    val isPanorama: Boolean,
    val projectionType: PanoramaProjectionType?,
    val dimensions: PanoramaDimensions?,
    val metadataMarkers: PanoramaMetadataMarkers,
)
