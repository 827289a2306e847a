/*
 * Export watermark choice, enabled by default and placed bottom right inline.
 */
package com.ixrotra.actionmoments.util

data class ExportWatermarkSettings(
    val enabled: Boolean = true,
    val preset: ExportWatermarkPreset = ExportWatermarkPreset.BOTTOM_RIGHT_INLINE
)
