/*
 * Loads and saves ExportWatermarkSettings in a private SharedPreferences file. load falls back to
 * enabled and to the default preset when a value is missing or unknown. persist writes both fields
 * in one edit.
 */
package com.ixrotra.actionmoments.util

import android.content.Context

class ExportWatermarkSettingsStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): ExportWatermarkSettings {
        return ExportWatermarkSettings(
            enabled = prefs.getBoolean(KEY_ENABLED, true),
            preset = ExportWatermarkPreset.fromStorageKey(prefs.getString(KEY_PRESET, null))
        )
    }

    fun persist(settings: ExportWatermarkSettings) {
        // Both values go through one editor, so they are stored together.
        prefs.edit()
            .putBoolean(KEY_ENABLED, settings.enabled)
            .putString(KEY_PRESET, settings.preset.storageKey)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "export_watermark_settings"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_PRESET = "preset"
        /**
         * All presets in declaration order.
         */
        val PRESETS: List<ExportWatermarkPreset> = ExportWatermarkPreset.entries
    }
}
