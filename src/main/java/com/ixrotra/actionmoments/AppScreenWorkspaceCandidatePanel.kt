/*
 * Stacks two sections that get the same UI state and callbacks, so both show one state and send
 * their events to one set of handlers.
 */
package com.ixrotra.actionmoments

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixrotra.actionmoments.ui.AnalysisPanelSection
import com.ixrotra.actionmoments.ui.CandidateWorkspaceCallbacks
import com.ixrotra.actionmoments.ui.CandidateWorkspaceFormatters
import com.ixrotra.actionmoments.ui.CandidateWorkspaceSection
import com.ixrotra.actionmoments.ui.CandidateWorkspaceUiState

/** The workspace's bottom panel: the analysis panel above the candidate clip list. */
@Composable
internal fun AppScreenWorkspaceCandidatePanel(
    candidateWorkspaceUiState: CandidateWorkspaceUiState,
    candidateWorkspaceCallbacks: CandidateWorkspaceCallbacks,
    candidateWorkspaceFormatters: CandidateWorkspaceFormatters
) {
    // Both children span the full width; the Column adds no spacing between them.
    Column(modifier = Modifier.fillMaxWidth()) {
        AnalysisPanelSection(
            uiState = candidateWorkspaceUiState,
            callbacks = candidateWorkspaceCallbacks,
            modifier = Modifier.fillMaxWidth()
        )
        // Only the clip list gets the formatters; the analysis panel above takes none.
        CandidateWorkspaceSection(
            uiState = candidateWorkspaceUiState,
            callbacks = candidateWorkspaceCallbacks,
            formatters = candidateWorkspaceFormatters
        )
    }
}
