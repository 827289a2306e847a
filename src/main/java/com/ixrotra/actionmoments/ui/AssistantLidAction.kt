/*
 * Assistant lid actions, used as the targets of highlight events.
 */
package com.ixrotra.actionmoments.ui

enum class AssistantLidAction {
    ONE_TAP_HIGHLIGHTS,
    PHOTO_GROUP,
    HIGHLIGHT_TRAILER
}
