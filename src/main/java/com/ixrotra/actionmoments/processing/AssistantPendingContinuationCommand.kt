/*
 * Names the follow-up work that a resolved pending assistant state asks for.
 */
package com.ixrotra.actionmoments.processing

enum class AssistantPendingContinuationCommand {
    NONE,
    APPLY_PHOTO_GROUP_EXPORT,
    APPLY_HIGHLIGHT_TRAILER_AND_EXPORT,
    EXPORT_PENDING_TEMPLATE,
}
