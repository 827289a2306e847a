/*
 * Preset callback that swaps only the preset in the current watermark settings, carrying over the
 * enabled flag and every other field from state.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.util.ExportWatermarkPreset
import com.ixrotra.actionmoments.util.ExportWatermarkSettings
import com.ixrotra.actionmoments.util.ExportWatermarkSettingsStore

internal class WatermarkPresetAction(
    private val exportWatermarkSettingsStore: ExportWatermarkSettingsStore,
    private val exportWatermarkSettingsState: MutableState<ExportWatermarkSettings>
) : (ExportWatermarkPreset) -> Unit {
    override fun invoke(preset: ExportWatermarkPreset) {
        // Settings are read at call time, so an enabled toggle made just before this call survives
        // the copy.
        val updated = readExportWatermarkSettings(exportWatermarkSettingsState)
            .copy(preset = preset)
        // State is written before persisting, so if persist throws, the UI keeps the new preset
        // while storage does not.
        writeExportWatermarkSettings(exportWatermarkSettingsState, updated)
        exportWatermarkSettingsStore.persist(updated)
    }
}
