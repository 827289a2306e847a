/*
 * Lists two pending action kinds: photo group and highlight trailer.
 */
package com.ixrotra.actionmoments.processing

enum class AssistantPendingAction {
    PHOTO_GROUP,
    HIGHLIGHT_TRAILER,
}
