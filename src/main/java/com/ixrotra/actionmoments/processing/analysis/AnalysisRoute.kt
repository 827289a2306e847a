/*
 * Routes that runners register under; the resolver maps each media mode to exactly one of them.
 */
package com.ixrotra.actionmoments.processing.analysis

enum class AnalysisRoute {
    RECALL_V2_FLAT,
    RECALL_V2_PANORAMA
}
