/*
 * Returns the assistant's workflow states to idle: nothing is pending, the count and duration are
 * zero, the URI list is empty, and the message is cleared unless the caller keeps it.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.processing.AssistantPendingState
import com.ixrotra.actionmoments.processing.clearAssistantPendingState

/**
 * Drops what the assistant was waiting for and its last export; [preserveMessage] keeps the last
 * result text on screen.
 */
internal fun resetAssistantWorkflowState(
    assistantPendingState: MutableState<AssistantPendingState?>,
    assistantLastResultMessage: MutableState<String?>,
    assistantLastExportedClipCount: MutableIntState,
    assistantLastExportedDurationMs: MutableLongState,
    assistantLastExportedUris: MutableState<List<Uri>>,
    preserveMessage: Boolean
) {
    assistantPendingState.value = clearAssistantPendingState()
    // With preserveMessage set, the last text stays visible while the export figures it described
    // are zeroed.
    if (!preserveMessage) assistantLastResultMessage.value = null
    assistantLastExportedClipCount.intValue = 0
    assistantLastExportedDurationMs.longValue = 0L
    assistantLastExportedUris.value = emptyList()
}
