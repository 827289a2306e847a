/*
 * Lists the watermark layouts, each with a stable storage key and a flag telling whether its lines
 * are stacked.
 */
package com.ixrotra.actionmoments.util

enum class ExportWatermarkPreset(
    val storageKey: String,
    val stacked: Boolean
) {
    BOTTOM_LEFT_INLINE("bottom_left_inline", false),
    BOTTOM_CENTER_STACKED("bottom_center_stacked", true),
    BOTTOM_RIGHT_INLINE("bottom_right_inline", false);

    companion object {
        fun fromStorageKey(storageKey: String?): ExportWatermarkPreset {
            // A null or unknown key falls back to the default preset of ExportWatermarkSettings,
            // which is BOTTOM_RIGHT_INLINE.
            return entries.firstOrNull { it.storageKey == storageKey } ?: ExportWatermarkSettings().preset
        }
    }
}
