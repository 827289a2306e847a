/*
 * Boolean callback that replaces only the enabled field of the current watermark settings, keeping
 * every other field as the state holds it.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.util.ExportWatermarkSettings
import com.ixrotra.actionmoments.util.ExportWatermarkSettingsStore

internal class WatermarkEnabledAction(
    private val exportWatermarkSettingsStore: ExportWatermarkSettingsStore,
    private val exportWatermarkSettingsState: MutableState<ExportWatermarkSettings>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        val updated = readExportWatermarkSettings(exportWatermarkSettingsState)
            .copy(enabled = enabled)
        // State is written before persisting, so if persist throws, the UI keeps the new flag
        // while storage does not.
        writeExportWatermarkSettings(exportWatermarkSettingsState, updated)
        exportWatermarkSettingsStore.persist(updated)
    }
}
