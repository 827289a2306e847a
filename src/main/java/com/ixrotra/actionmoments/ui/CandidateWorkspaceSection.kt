/*
 * Renders the candidate workspace from one CandidateWorkspaceUiState snapshot and sends every user
 * action out through CandidateWorkspaceCallbacks, so nothing here changes state itself.
 * AnalysisPanelSection passes analysis progress and timeline data to AnalysisPanelCard.
 * CandidateWorkspaceSection fills the rest of the parent column with a scrolling well whose list
 * items come from CandidateWorkspaceItems. CandidateListSection draws the retained clips, a
 * collapsible near-miss list and the export button. Each row's highlight and progress are worked
 * out by comparing clip ids with resolvedClipPlaybackId or timelineFocusClipId, depending on the
 * play mode.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.PlayMode
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.components.AmButton
import com.ixrotra.actionmoments.ui.components.AmButtonVariant
import com.ixrotra.actionmoments.ui.components.AmEmptyState
import com.ixrotra.actionmoments.ui.components.InsetScrollWell

/**
 * Mostly a field-by-field mapping onto AnalysisPanelCard, with some renames:
 * generatedCandidateCount becomes the candidate count, retainedCandidateCount the selected count,
 * and nearMissExpanded also decides whether the near-miss timeline layer is shown. selectedRanges
 * is rebuilt from the clips as start/end pairs on every recomposition.
 */
@Composable
internal fun AnalysisPanelSection(
    uiState: CandidateWorkspaceUiState,
    callbacks: CandidateWorkspaceCallbacks,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        AnalysisPanelCard(
            sourceVideoStatus = uiState.sourceVideoInfo,
            analysisStage = uiState.analysisStage,
            analysisSubstage = uiState.analysisSubstage,
            analysisErrorMessage = uiState.analysisErrorMessage,
            analysisDurationMs = uiState.analysisDurationMs,
            analysisCheckedRatio = uiState.analysisCheckedRatio,
            analysisCheckedTimeMs = uiState.analysisCheckedTimeMs,
            analysisCandidateCount = uiState.generatedCandidateCount,
            analysisSelectedCount = uiState.retainedCandidateCount,
            skippedCandidateCount = uiState.skippedCandidateCount,
            totalMs = uiState.totalMs,
            activeRange = uiState.activeRange,
            selectedRanges = uiState.clips.map { it.startMs to it.endMs },
            buckets = uiState.timelineScanSegments,
            samplingDensityBuckets = uiState.samplingDensityBins,
            showNearMissLayer = uiState.nearMissExpanded,
            nearMissBuckets = uiState.timelineNearMissSegments,
            selectedBuckets = uiState.timelineSelectedSegments,
            sampleCountTotal = uiState.totalSampledCount,
            hasSelectedVideo = uiState.hasSelectedVideo,
            analysisDepth = uiState.analysisDepth,
            fastDepthEnabled = uiState.fastDepthEnabled,
            onDepthChange = callbacks.onDepthChange,
            onStartOrCancelAnalysis = callbacks.onAnalysisAction,
            onOpenDiagnostics = callbacks.onOpenDiagnostics,
            cacheDownloadFraction = uiState.cacheDownloadFraction,
            backgroundDownloadActive = uiState.backgroundDownloadActive
        )
    }
}

@Composable
internal fun ColumnScope.CandidateWorkspaceSection(
    uiState: CandidateWorkspaceUiState,
    callbacks: CandidateWorkspaceCallbacks,
    formatters: CandidateWorkspaceFormatters
) {
    // Results are hidden only when all three conditions hold: the analysis is IDLE, there are no
    // clips and there are no near-misses. For example, an IDLE state that still holds one
    // near-miss clip from an earlier run keeps the results visible.
    val showAnalysisResults = !(uiState.analysisStage == AnalysisStage.IDLE && uiState.clips.isEmpty() && uiState.nearMissClips.isEmpty())

    // weight(1f) is only available because of the ColumnScope receiver; it makes the well take
    // whatever height the parent column's other children leave free.
    InsetScrollWell(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        header = {
            AssistantWorkspaceLid(
                uiState = uiState,
                callbacks = callbacks
            )
        },
        content = {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Runs inside the LazyColumn's item scope, so it must add lazy items rather than
                // call composables directly.
                CandidateWorkspaceItems(
                    uiState = uiState,
                    callbacks = callbacks,
                    showAnalysisResults = showAnalysisResults,
                    formatters = formatters
                )
            }
        }
    )
}

@Composable
internal fun CandidateListSection(
    uiState: CandidateWorkspaceUiState,
    callbacks: CandidateWorkspaceCallbacks,
    formatters: CandidateWorkspaceFormatters,
    modifier: Modifier = Modifier,
    includeTopSpacer: Boolean = true
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Callers that already provide their own gap above the list can pass false to drop this
        // 18dp spacer.
        if (includeTopSpacer) {
            Spacer(modifier = Modifier.height(18.dp))
        }
        // The summary subtitle appears only when at least one clip or near-miss exists. The header
        // checkbox shows allSelected and hands every toggle to onToggleAll.
        SectionLabel(
            title = stringResource(R.string.candidate_section_title),
            subTitle = if (uiState.clips.isEmpty() && uiState.nearMissClips.isEmpty()) null else uiState.summaryPrimaryText,
            trailing = {
                androidx.compose.material3.Checkbox(
                    checked = uiState.allSelected,
                    onCheckedChange = callbacks.onToggleAll,
                    modifier = Modifier.size(14.dp)
                )
            }
        )
        // The empty message needs both no clips and no scan in progress, so it stays hidden while
        // scanning. It can appear above a non-empty near-miss list.
        if (uiState.clips.isEmpty() && !uiState.scanning) {
            AmEmptyState(
                text = stringResource(R.string.candidate_empty),
            )
        }
        // Progress is set only for the clip that is playing in CLIP mode. Example: start 10000,
        // end 14000, position 11000 gives 1000/4000 = 0.25. coerceAtLeast(1L) prevents division by
        // zero for a zero-length clip, and coerceIn clamps to 0 or 1 when the position is before
        // the start or past the end.
        uiState.clips.forEach { item ->
            val clipProgress = if (uiState.playMode == PlayMode.CLIP && item.id == uiState.resolvedClipPlaybackId) {
                ((uiState.currentPositionMs - item.startMs).toFloat() / (item.endMs - item.startMs).coerceAtLeast(1L)).coerceIn(0f, 1f)
            } else null
            // In CLIP mode the highlight follows the clip being played; in any other mode it
            // follows the clip focused on the timeline.
            val itemIsFocused = if (uiState.playMode == PlayMode.CLIP) {
                item.id == uiState.resolvedClipPlaybackId
            } else {
                item.id == uiState.timelineFocusClipId
            }
            // Playing requires CLIP mode, a matching resolved id and a running player. A focused
            // row in another mode is highlighted but never shown as playing.
            val itemIsPlaying = uiState.playMode == PlayMode.CLIP &&
                item.id == uiState.resolvedClipPlaybackId &&
                uiState.isPlayerPlaying

            PlayRow(
                isActive = itemIsFocused,
                isPlaying = itemIsPlaying,
                progress = clipProgress,
                timeLabel = "${formatters.formatMs(item.startMs)} - ${formatters.formatMs(item.endMs)}",
                reason = item.reason,
                secondaryReasons = item.reasons.drop(1),
                confidence = item.confidence,
                reasonSelected = callbacks.onIsReasonGroupSelected(item.reason),
                onReasonClick = { callbacks.onToggleReasonGroup(item.reason) },
                showCheck = true,
                checked = item.selected,
                previewAudioBadgeState = if (uiState.playbackLocked) null else uiState.previewAudioBadgeState,
                playbackEnabled = !uiState.playbackLocked,
                onPlayPause = {
                    if (!uiState.playbackLocked) {
                        // The pause-or-play choice uses activeClipId, while the row's highlight
                        // uses resolvedClipPlaybackId. Tapping the clip that is playing pauses it;
                        // any other tap selects the clip and plays it.
                        val currentIsActive = item.id == uiState.activeClipId
                        val currentIsPlaying = currentIsActive && uiState.playMode == PlayMode.CLIP && uiState.isPlayerPlaying
                        if (currentIsPlaying) {
                            callbacks.onPausePlayer()
                        } else {
                            callbacks.onChooseClipAndPlay(item)
                        }
                    }
                },
                onCheckedChange = { checked ->
                    callbacks.onClipCheckedChange(item.id, checked)
                },
                templateBonus = item.templateBonus,
                aiBonus = item.aiBonus
            )
        }
        // Near-miss section
        if (uiState.nearMissClips.isNotEmpty()) {
            // The title includes the near-miss count. Tapping the header and tapping the
            // expand/collapse text both call the same toggle.
            SectionLabel(
                title = stringResource(R.string.near_miss_section_title, uiState.nearMissClips.size),
                subTitle = null,
                trailing = {
                    androidx.compose.foundation.layout.Row(
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)
                    ) {
                        // Promote-all goes straight to the callback with no confirmation step
                        // here.
                        Text(
                            text = stringResource(R.string.near_miss_action_promote_all),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = AccentBlue,
                            modifier = Modifier.clickable { callbacks.onPromoteAllNearMisses() }
                        )
                        Text(
                            text = stringResource(
                                if (uiState.nearMissExpanded) R.string.near_miss_collapse else R.string.near_miss_expand
                            ),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = AccentBlue,
                            modifier = Modifier.clickable { callbacks.onToggleNearMissExpanded() }
                        )
                    }
                },
                onClick = callbacks.onToggleNearMissExpanded
            )
            // Near-miss rows are drawn only while expanded; the header stays visible either way.
            if (uiState.nearMissExpanded) {
                uiState.nearMissClips.forEach { item ->
                    val clipProgress = if (uiState.playMode == PlayMode.CLIP && item.id == uiState.resolvedClipPlaybackId) {
                        ((uiState.currentPositionMs - item.startMs).toFloat() / (item.endMs - item.startMs).coerceAtLeast(1L)).coerceIn(0f, 1f)
                    } else null
                    // Near-miss rows are highlighted only in CLIP mode, never by timeline focus.
                    // They have no checkbox and no reason-group selection, and they get a per-row
                    // promote action instead.
                    PlayRow(
                        isActive = uiState.playMode == PlayMode.CLIP && item.id == uiState.resolvedClipPlaybackId,
                        isPlaying = item.id == uiState.resolvedClipPlaybackId &&
                            uiState.playMode == PlayMode.CLIP &&
                            uiState.isPlayerPlaying,
                        progress = clipProgress,
                        timeLabel = "${formatters.formatMs(item.startMs)} - ${formatters.formatMs(item.endMs)}",
                        reason = item.reason,
                        secondaryReasons = item.reasons.drop(1),
                        confidence = item.confidence,
                        reasonSelected = false,
                        onReasonClick = NearMissNoopClick,
                        showCheck = false,
                        checked = false,
                        previewAudioBadgeState = if (uiState.playbackLocked) null else uiState.previewAudioBadgeState,
                        playbackEnabled = !uiState.playbackLocked,
                        onPlayPause = {
                            if (!uiState.playbackLocked) {
                                // Uses the same pause-or-play rule as the retained rows, keyed on
                                // activeClipId.
                                val currentIsActive = item.id == uiState.activeClipId
                                val currentIsPlaying = currentIsActive && uiState.playMode == PlayMode.CLIP && uiState.isPlayerPlaying
                                if (currentIsPlaying) {
                                    callbacks.onPausePlayer()
                                } else {
                                    callbacks.onChooseClipAndPlay(item)
                                }
                            }
                        },
                        onCheckedChange = NearMissCheckNoop,
                        actionLabel = stringResource(R.string.near_miss_action_promote),
                        onActionClick = { callbacks.onPromoteNearMiss(item) },
                        templateBonus = item.templateBonus,
                        aiBonus = item.aiBonus,
                        isNearMiss = true
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        // While exporting, the label shows progress if it is available and otherwise a generic
        // in-progress text. When not exporting, it shows the selected count if that is positive,
        // or a plain label.
        val actionLabel = when {
            uiState.exporting -> {
                val progress = uiState.exportProgress
                val progressLabel = if (progress == null) {
                    null
                } else {
                    // Both numbers are raised to at least 1, so a progress of index 0 of total 5
                    // reads as 1 of 5, and 0 of 0 reads as 1 of 1.
                    stringResource(
                        R.string.export_in_progress_count,
                        progress.currentIndex.coerceAtLeast(1),
                        progress.totalCount.coerceAtLeast(1)
                    )
                }
                progressLabel ?: stringResource(R.string.export_in_progress)
            }

            uiState.selectedClipCount > 0 -> stringResource(R.string.export_selected_action_count, uiState.selectedClipCount)
            else -> stringResource(R.string.export_selected_action)
        }
        // Whether the button is enabled depends only on exportEnabled, not on selectedClipCount or
        // exporting, so that flag must already cover those cases.
        AmButton(
            label = actionLabel,
            onClick = callbacks.onExportSelected,
            variant = AmButtonVariant.Primary,
            enabled = uiState.exportEnabled,
            fullWidth = true
        )
        Spacer(modifier = Modifier.height(8.dp))
    }
}

/**
 * A singleton do-nothing click handler, so near-miss rows get the same function instance on every
 * recomposition instead of a new lambda.
 */
private object NearMissNoopClick : () -> Unit {
    override fun invoke() = Unit
}

/**
 * A singleton that ignores the checked value. The suppression silences the unused-parameter
 * warning that the required Boolean parameter would otherwise raise.
 */
private object NearMissCheckNoop : (Boolean) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") checked: Boolean) = Unit
}
