/*
 * Holds deferred assistant work; both fields null means nothing is pending.
 */
package com.ixrotra.actionmoments.processing

data class AssistantPendingState(
    val pendingAction: AssistantPendingAction? = null,
    val pendingAutoExportTemplate: PreferenceTemplateEngine.Template? = null,
)
