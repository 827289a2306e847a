/*
 * Maps each highlight event directly to the highlighted action, or to null for Clear. It never
 * looks at any previous state.
 */
package com.ixrotra.actionmoments.ui

internal fun reduceAssistantActionHighlight(
    event: AssistantActionHighlightEvent
): AssistantLidAction? {
    return when (event) {
        is AssistantActionHighlightEvent.Trigger -> event.action
        AssistantActionHighlightEvent.Clear -> null
    }
}
