/*
 * Draws the assistant's lid: a handle that folds and unfolds it, then a body with a status line,
 * three action buttons, the last result message and, after an export, clip stats with a link to
 * the album. The fold is a pixel offset from 0 (fully open) to the body's maximum height (fully
 * shut), held in one remembered state object. The tap handler writes that offset directly, and the
 * drag handlers receive it together with the dragging flag and the half-way threshold. The body's
 * visible height is the maximum minus the offset, so every offset change resizes and clips the
 * body. Buttons only report the chosen action through the callbacks; the outcome comes back in the
 * UI state.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.R

/**
 * Lid over the candidate list holding the assistant: its status, the one-tap highlights, photo
 * group and trailer actions, and the outcome of the last action. Dragging the handle down (or
 * tapping it) folds the lid away; a drag released past half way snaps shut.
 */
@Composable
internal fun AssistantWorkspaceLid(
    uiState: CandidateWorkspaceUiState,
    callbacks: CandidateWorkspaceCallbacks
) {
    // The full body height in pixels is also the drag range and the collapse threshold. For
    // example, at density 2 it is 360 px.
    val maxOffsetPx = with(LocalDensity.current) { LidBodyMaxHeight.toPx() }
    // Holds the lid's offset across recompositions. Tap and drag handlers write it, and this
    // function reads it to size the body.
    val lidOffsetPx = remember { LidOffsetState() }
    // Not read here; it is only passed to the drag start, end and cancel handlers.
    val dragging = remember { mutableStateOf(false) }
    // The lid counts as shut only at the full offset. A lid dragged part way is still open and
    // shows a shortened body.
    val collapsed = lidOffsetPx.floatValue >= maxOffsetPx
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        // The handle's label names the action a tap would take: expand when shut, hide otherwise.
        Text(
            text = stringResource(if (collapsed) R.string.assistant_lid_handle_expand else R.string.assistant_lid_handle_hide),
            fontSize = 11.sp,
            color = TextSecond,
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(maxOffsetPx) {
                    // Any offset above zero, even a partly dragged one, opens the lid fully on
                    // tap. Only a fully open lid is folded all the way shut.
                    detectTapGestures(onTap = LidHandleTap {
                        lidOffsetPx.floatValue = if (lidOffsetPx.floatValue > 0f) 0f else maxOffsetPx
                    })
                }
                .pointerInput(maxOffsetPx) {
                    // The handlers are keyed on maxOffsetPx, so they restart with the new range
                    // when the density changes. The drag end and drag cancel handlers both get
                    // half the range as their snap threshold.
                    detectVerticalDragGestures(
                        onDragStart = LidDragStart(dragging),
                        onDragEnd = LidDragEnd(maxOffsetPx, dragging, lidOffsetPx, maxOffsetPx / 2f),
                        onDragCancel = LidDragCancel(maxOffsetPx, dragging, lidOffsetPx, maxOffsetPx / 2f),
                        onVerticalDrag = LidDragChange(maxOffsetPx, lidOffsetPx)
                    )
                }
                .padding(vertical = 4.dp)
        )
        // Once shut, the body is not composed at all, so nothing inside it takes up height.
        if (!collapsed) {
            // The offset grows as the lid is folded, so this shrinks the body. For example, with a
            // range of 360 px and an offset of 120 px at density 2, the body shows 240 px, which
            // is 120 dp.
            val visibleHeight = with(LocalDensity.current) { (maxOffsetPx - lidOffsetPx.floatValue).toDp() }
            // heightIn only caps the height and clipToBounds cuts off whatever overflows, so the
            // body is never taller than its content.
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = visibleHeight).clipToBounds(),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = stringResource(assistantStatusRes(uiState)),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = TextPrimary
                )
                // Each button takes an equal share of the width, in the order given by LidActions.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A button is marked active when it was the last action invoked. It is enabled
                    // only if the assistant buttons are on and the action is among the available
                    // ones.
                    LidActions.forEach { (action, labelRes) ->
                        UnifiedControlButton(
                            label = stringResource(labelRes),
                            active = uiState.lastInvokedAssistantAction == action,
                            enabled = uiState.assistantButtonsEnabled && action in uiState.availableAssistantActions,
                            modifier = Modifier.weight(1f),
                            emphasis = action == AssistantLidAction.ONE_TAP_HIGHLIGHTS,
                            onClick = { callbacks.onAssistantAction(action) }
                        )
                    }
                }
                // No text is shown while there is no result message.
                uiState.assistantResultMessage?.let { message ->
                    Text(message, fontSize = 12.sp, color = TextPrimary)
                }
                // The stats row appears only after at least one clip was exported.
                if (uiState.assistantExportedClipCount > 0) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "${stringResource(R.string.assistant_lid_stat_clips)} ${uiState.assistantExportedClipCount}",
                            fontSize = 11.sp,
                            color = TextSecond
                        )
                        // Integer division truncates the duration to whole seconds. For example,
                        // 2500 ms shows as "2s", and anything under 1000 ms shows as "0s".
                        Text(
                            "${stringResource(R.string.assistant_lid_stat_duration)} ${uiState.assistantExportedDurationMs / 1000}s",
                            fontSize = 11.sp,
                            color = TextSecond
                        )
                        Text(
                            stringResource(R.string.assistant_lid_stat_open_album),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = AccentBlue,
                            modifier = Modifier.clickable(onClick = callbacks.onOpenAssistantExportAlbum)
                        )
                    }
                }
            }
        }
    }
}

/**
 * The height of a fully open body, which also sets how far the handle can be dragged.
 */
private val LidBodyMaxHeight = 180.dp

/**
 * Pairs each assistant action with its button label. The list's order is the order of the buttons
 * from left to right.
 */
private val LidActions = listOf(
    AssistantLidAction.ONE_TAP_HIGHLIGHTS to R.string.assistant_lid_primary,
    AssistantLidAction.PHOTO_GROUP to R.string.assistant_lid_secondary_photo_group,
    AssistantLidAction.HIGHLIGHT_TRAILER to R.string.assistant_lid_secondary_trailer
)

/**
 * The branches are checked in order, so the first match wins: an export in progress beats any
 * analysis stage. "Done" is shown only when no tracked analysis stage is active and at least one
 * clip has been exported; otherwise the status is "ready".
 */
private fun assistantStatusRes(uiState: CandidateWorkspaceUiState): Int = when {
    uiState.exporting -> R.string.assistant_lid_status_exporting
    uiState.analysisStage == AnalysisStage.CACHING -> R.string.assistant_lid_status_caching
    uiState.analysisStage == AnalysisStage.LOADING_VIDEO ||
        uiState.analysisStage == AnalysisStage.INITIALIZING -> R.string.assistant_lid_status_preparing
    // While analyzing, substages without a message of their own fall back to the general analyzing
    // status.
    uiState.analysisStage == AnalysisStage.ANALYZING -> when (uiState.analysisSubstage) {
        AnalysisSubstage.AUDIO_SCANNING -> R.string.assistant_lid_status_analyzing_audio
        AnalysisSubstage.FINALIZING_CANDIDATES -> R.string.assistant_lid_status_analyzing_finalizing
        else -> R.string.assistant_lid_status_analyzing
    }
    uiState.assistantExportedClipCount > 0 -> R.string.assistant_lid_status_done
    else -> R.string.assistant_lid_status_ready
}
