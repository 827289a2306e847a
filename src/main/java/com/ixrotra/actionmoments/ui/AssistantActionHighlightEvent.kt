/*
 * Events that either highlight one assistant action or clear the current highlight.
 */
package com.ixrotra.actionmoments.ui

internal sealed interface AssistantActionHighlightEvent {
    data class Trigger(val action: AssistantLidAction) : AssistantActionHighlightEvent
    data object Clear : AssistantActionHighlightEvent
}
