/*
 * Flags, each false by default, for which panorama metadata markers are present.
 */
package com.ixrotra.actionmoments

data class PanoramaMetadataMarkers(
    val hasSv3d: Boolean = false,
    val hasSt3d: Boolean = false,
    val hasEqui: Boolean = false,
    val hasGspherical: Boolean = false,
    val hasProjectionType: Boolean = false,
)
