package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Items of the candidate workspace list: the template selector, then the candidate and near-miss
 * rows with the export button once there are analysis results to show.
 */
internal fun LazyListScope.CandidateWorkspaceItems(
    uiState: CandidateWorkspaceUiState,
    callbacks: CandidateWorkspaceCallbacks,
    showAnalysisResults: Boolean,
    formatters: CandidateWorkspaceFormatters
) {
    // Stable keys let the lazy list keep each item's state as results appear or disappear.
    item(key = "template_selector") {
        TemplateSelectorRow(
            selected = uiState.selectedTemplate,
            onSelect = callbacks.onTemplateSelect
        )
    }
    // The template selector always comes first. The results section is appended only when
    // showAnalysisResults is set.
    if (showAnalysisResults) {
        item(key = "candidate_list") {
            CandidateListSection(
                uiState = uiState,
                callbacks = callbacks,
                formatters = formatters,
                includeTopSpacer = false
            )
        }
    }
}
