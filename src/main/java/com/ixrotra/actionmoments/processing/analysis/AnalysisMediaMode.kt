/*
 * The two media kinds: the resolver picks PANORAMA_EQUIRECTANGULAR only when panorama inspection
 * reports isPanorama true.
 */
package com.ixrotra.actionmoments.processing.analysis

enum class AnalysisMediaMode {
    FLAT_VIDEO,
    PANORAMA_EQUIRECTANGULAR
}
