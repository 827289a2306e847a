/*
 * Pairs the state to keep with the command the caller should run next.
 */
package com.ixrotra.actionmoments.processing

data class AssistantPendingContinuation(
    val nextState: AssistantPendingState,
    val command: AssistantPendingContinuationCommand,
)
