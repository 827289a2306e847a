/*
 * Exposes the selected preference template state as a plain function, so callers read the current
 * template through MainActivity at call time.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine

class SelectedTemplateProvider(
    private val selectedTemplateState: MutableState<PreferenceTemplateEngine.Template>,
) : () -> PreferenceTemplateEngine.Template {
    override fun invoke(): PreferenceTemplateEngine.Template {
        return MainActivity.appScreenSelectedTemplate(selectedTemplateState)
    }
}
