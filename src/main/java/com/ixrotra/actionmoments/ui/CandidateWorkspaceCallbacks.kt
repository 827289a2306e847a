/*
 * Bundles the lambdas for a candidate clip workspace (playback, clip checks, near-miss promotion,
 * templates, analysis depth, export) into one immutable value.
 */
package com.ixrotra.actionmoments.ui

import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine

/**
 * Only onOpenDiagnostics (null) and the two assistant handlers (no-ops) have defaults.
 * onIsReasonGroupSelected returns a Boolean, so it is a query, not an event. Data-class equality
 * compares lambda references.
 */
data class CandidateWorkspaceCallbacks(
    val onToggleNearMissExpanded: () -> Unit,
    val onTemplateSelect: (PreferenceTemplateEngine.Template) -> Unit,
    val onAnalysisAction: () -> Unit,
    val onOpenDiagnostics: (() -> Unit)? = null,
    val onDepthChange: (AnalysisDepth) -> Unit,
    val onToggleAll: (Boolean) -> Unit,
    val onIsReasonGroupSelected: (String) -> Boolean,
    val onToggleReasonGroup: (String) -> Unit,
    val onChooseClipAndPlay: (CandidateClip) -> Unit,
    val onPausePlayer: () -> Unit,
    val onClipCheckedChange: (String, Boolean) -> Unit,
    val onPromoteNearMiss: (CandidateClip) -> Unit,
    val onPromoteAllNearMisses: () -> Unit,
    val onAssistantAction: (AssistantLidAction) -> Unit = {},
    val onOpenAssistantExportAlbum: () -> Unit = {},
    val onExportSelected: () -> Unit,
)
