/*
 * Builds pending states for the assistant's deferred work and turns a stored state into a command.
 * The action is checked first, and the template decides the command only when no action is set.
 */
@file:JvmName("AssistantPendingStateKt")

package com.ixrotra.actionmoments.processing

/**
 * Returns a state with both fields null, which continueAssistantPendingState maps to NONE.
 */
fun clearAssistantPendingState(): AssistantPendingState {
    return AssistantPendingState()
}

fun pendingAssistantTemplateExport(template: PreferenceTemplateEngine.Template): AssistantPendingState {
    return AssistantPendingState(pendingAutoExportTemplate = template)
}

fun pendingAssistantPhotoGroup(): AssistantPendingState {
    return AssistantPendingState(pendingAction = AssistantPendingAction.PHOTO_GROUP)
}

/**
 * Sets both fields, but the action is checked first, so this state yields
 * APPLY_HIGHLIGHT_TRAILER_AND_EXPORT rather than EXPORT_PENDING_TEMPLATE.
 */
fun pendingAssistantHighlightTrailer(): AssistantPendingState {
    return AssistantPendingState(
        pendingAction = AssistantPendingAction.HIGHLIGHT_TRAILER,
        pendingAutoExportTemplate = PreferenceTemplateEngine.Template.HIGHLIGHT,
    )
}

// The pending state is always cleared; the command tells the caller what to run next.
fun continueAssistantPendingState(state: AssistantPendingState): AssistantPendingContinuation {
    val nextState = clearAssistantPendingState()
    val command = when (state.pendingAction) {
        AssistantPendingAction.PHOTO_GROUP -> AssistantPendingContinuationCommand.APPLY_PHOTO_GROUP_EXPORT
        AssistantPendingAction.HIGHLIGHT_TRAILER -> AssistantPendingContinuationCommand.APPLY_HIGHLIGHT_TRAILER_AND_EXPORT
        // For example, a state from pendingAssistantTemplateExport has a null action and a
        // template, so it gives EXPORT_PENDING_TEMPLATE.
        null -> if (state.pendingAutoExportTemplate != null) {
            AssistantPendingContinuationCommand.EXPORT_PENDING_TEMPLATE
        } else {
            AssistantPendingContinuationCommand.NONE
        }
    }
    return AssistantPendingContinuation(nextState = nextState, command = command)
}
