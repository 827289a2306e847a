package com.ixrotra.actionmoments

import android.content.SharedPreferences
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine

/** Stores the chosen template by name under "selected_template" for the next sessions. */
internal fun persistSelectedTemplate(prefs: SharedPreferences, template: PreferenceTemplateEngine.Template) {
    // apply() writes in the background, so the caller never waits on disk.
    prefs.edit().putString("selected_template", template.name).apply()
}
