/*
 * Thin extension accessors over Compose state holders: the getters return the holder's current
 * value and the setters assign it. A reset clears the assistant's outcome message together with
 * its exported totals.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.ui.AssistantLidAction

/** Receiver-style readers and writers used by the template selection callback. */
internal fun MutableState<AssistantLidAction?>.setLastInvokedAssistantAction(value: AssistantLidAction?) { this.value = value }
internal fun MutableState<PreferenceTemplateEngine.Template>.setSelectedTemplate(value: PreferenceTemplateEngine.Template) { this.value = value }
internal fun MutableState<PreferenceTemplateEngine.Template>.getSelectedTemplate(): PreferenceTemplateEngine.Template = value
internal fun MutableState<Uri?>.getSelectedVideo(): Uri? = value

/** Clears the assistant's last result message together with its exported count, duration and files. */
internal fun MutableState<String?>.resetAssistantOutcomeState(
    assistantLastExportedClipCountDelegate: MutableIntState,
    assistantLastExportedDurationMsDelegate: MutableLongState,
    assistantLastExportedUrisDelegate: MutableState<List<Uri>>,
) {
    // The receiver holds the message. The three other holders are reset to zero, zero and an empty
    // list in the same call, so no stale count, duration or file list outlives the cleared
    // message.
    value = null
    assistantLastExportedClipCountDelegate.intValue = 0
    assistantLastExportedDurationMsDelegate.longValue = 0L
    assistantLastExportedUrisDelegate.value = emptyList()
}
