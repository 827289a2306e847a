/*
 * Lists the four layout arrangements the main workspace can take.
 */
package com.ixrotra.actionmoments.ui

enum class MainWorkspaceLayoutMode {
    PORTRAIT_STANDARD,
    LANDSCAPE_WIDE,
    LANDSCAPE_TALL_PREVIEW,
    SQUARE_PODIUM
}
