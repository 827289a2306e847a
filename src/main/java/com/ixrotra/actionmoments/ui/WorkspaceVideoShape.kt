/*
 * Three orientation classes for the workspace video's shape.
 */
package com.ixrotra.actionmoments.ui

enum class WorkspaceVideoShape {
    LANDSCAPE,
    SQUARE,
    PORTRAIT
}
