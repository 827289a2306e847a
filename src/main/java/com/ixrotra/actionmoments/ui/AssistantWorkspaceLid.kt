package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.formatMs
import com.ixrotra.actionmoments.ui.components.AmButton
import com.ixrotra.actionmoments.ui.components.AmButtonVariant

/**
 * The assistant's lid over the candidate list: a handle that is tapped or dragged down to tuck the
 * lid away, the one-tap highlights action, the photo group and trailer actions, and the last
 * result with its open-album link. An action is enabled only while the assistant buttons are and
 * the action is available; the last invoked one is shown as the primary key.
 */
@Composable
internal fun AssistantWorkspaceLid(
    uiState: CandidateWorkspaceUiState,
    callbacks: CandidateWorkspaceCallbacks
) {
    val metrics = AssistantLidLayoutMetrics(buttonHeight = 44.dp, verticalSpacing = 6.dp, descriptionMaxLines = 2)
    val maxOffsetPx = with(LocalDensity.current) { 160.dp.toPx() }
    val lidOffsetPx = remember { LidOffsetState() }
    val dragging = remember { mutableStateOf(false) }
    val collapsed = !dragging.value && lidOffsetPx.floatValue >= maxOffsetPx
    val toggle = { lidOffsetPx.floatValue = if (collapsed) 0f else maxOffsetPx }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BgLight, RoundedCornerShape(14.dp))
            .border(1.dp, CardEdge, RoundedCornerShape(14.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(metrics.verticalSpacing)
    ) {
        Text(
            text = stringResource(if (collapsed) R.string.assistant_lid_handle_expand else R.string.assistant_lid_handle_hide),
            color = TextSecond,
            fontSize = 12.sp,
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(maxOffsetPx) {
                    detectVerticalDragGestures(
                        onDragStart = LidDragStart(dragging),
                        onDragEnd = LidDragEnd(maxOffsetPx, dragging, lidOffsetPx, maxOffsetPx / 2f),
                        onDragCancel = LidDragCancel(maxOffsetPx, dragging, lidOffsetPx, maxOffsetPx / 2f),
                        onVerticalDrag = LidDragChange(maxOffsetPx, lidOffsetPx)
                    )
                }
                .pointerInput(Unit) { detectTapGestures(onTap = LidHandleTap(toggle)) }
        )
        if (collapsed) return@Column
        Column(
            modifier = Modifier.graphicsLayer {
                translationY = lidOffsetPx.floatValue
                alpha = 1f - lidOffsetPx.floatValue / maxOffsetPx
            },
            verticalArrangement = Arrangement.spacedBy(metrics.verticalSpacing)
        ) {
            LidActionKey(uiState, callbacks, AssistantLidAction.ONE_TAP_HIGHLIGHTS, R.string.assistant_lid_primary, R.string.assistant_lid_primary_desc, metrics)
            LidActionKey(uiState, callbacks, AssistantLidAction.PHOTO_GROUP, R.string.assistant_lid_secondary_photo_group, R.string.assistant_lid_secondary_photo_group_desc, metrics)
            LidActionKey(uiState, callbacks, AssistantLidAction.HIGHLIGHT_TRAILER, R.string.assistant_lid_secondary_trailer, R.string.assistant_lid_secondary_trailer_desc, metrics)
            val status = when {
                uiState.exporting -> R.string.assistant_lid_status_exporting
                uiState.scanning -> R.string.assistant_lid_status_analyzing
                uiState.assistantResultMessage != null -> R.string.assistant_lid_status_done
                else -> R.string.assistant_lid_status_ready
            }
            Text(text = "${stringResource(R.string.assistant_lid_stat_status)}: ${stringResource(status)}", color = TextPrimary, fontSize = 13.sp)
            uiState.assistantResultMessage?.let { Text(text = it, color = TextPrimary, fontSize = 13.sp) }
            if (uiState.assistantExportedClipCount > 0) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = "${stringResource(R.string.assistant_lid_stat_clips)}: ${uiState.assistantExportedClipCount}  " +
                            "${stringResource(R.string.assistant_lid_stat_duration)}: ${formatMs(uiState.assistantExportedDurationMs)}",
                        color = TextSecond,
                        fontSize = 12.sp
                    )
                    AmButton(label = stringResource(R.string.assistant_lid_stat_open_album), onClick = callbacks.onOpenAssistantExportAlbum)
                }
            }
        }
    }
}

@Composable
private fun LidActionKey(
    uiState: CandidateWorkspaceUiState,
    callbacks: CandidateWorkspaceCallbacks,
    action: AssistantLidAction,
    labelRes: Int,
    descriptionRes: Int,
    metrics: AssistantLidLayoutMetrics
) {
    AmButton(
        label = stringResource(labelRes),
        onClick = { callbacks.onAssistantAction(action) },
        modifier = Modifier.height(metrics.buttonHeight),
        variant = if (uiState.lastInvokedAssistantAction == action) AmButtonVariant.Primary else AmButtonVariant.Secondary,
        enabled = uiState.assistantButtonsEnabled && action in uiState.availableAssistantActions,
        fullWidth = true
    )
    Text(text = stringResource(descriptionRes), color = TextSecond, fontSize = 11.sp, fontWeight = FontWeight.Normal, maxLines = metrics.descriptionMaxLines)
}
