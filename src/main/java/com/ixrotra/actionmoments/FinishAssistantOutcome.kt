package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.processing.AssistantPendingState
import com.ixrotra.actionmoments.processing.clearAssistantPendingState

/**
 * Records a finished export as the assistant's last result: nothing stays pending, and the lid
 * shows [reason] with the exported count, duration and the URIs a later upgrade deletes.
 */
internal fun finishAssistantOutcome(
    assistantPendingState: MutableState<AssistantPendingState?>,
    assistantLastResultMessage: MutableState<String?>,
    assistantLastExportedClipCount: MutableIntState,
    assistantLastExportedDurationMs: MutableLongState,
    assistantLastExportedUris: MutableState<List<Uri>>,
    reason: String,
    exportedCount: Int,
    durationMs: Long,
    exportedUris: List<Uri> = emptyList()
) {
    // The pending state is cleared before the result is recorded, so the lid never shows this
    // result while an action is still pending.
    assistantPendingState.value = clearAssistantPendingState()
    assistantLastResultMessage.value = reason
    assistantLastExportedClipCount.intValue = exportedCount
    assistantLastExportedDurationMs.longValue = durationMs
    // When the caller passes no URIs, the default empty list replaces the previous result's URIs.
    assistantLastExportedUris.value = exportedUris
}
