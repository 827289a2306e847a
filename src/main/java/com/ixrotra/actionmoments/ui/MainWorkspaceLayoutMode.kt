package com.ixrotra.actionmoments.ui

/**
 * Workspace arrangements chosen by screen orientation and shape.
 */
internal enum class MainWorkspaceLayoutMode {
    PORTRAIT_STANDARD,
    LANDSCAPE_WIDE,
    LANDSCAPE_TALL_PREVIEW,
    SQUARE_PODIUM
}
