/*
 * Stores the analysis-cache size choice as a preset key in private SharedPreferences and turns it
 * into a byte limit. loadPreset reads the preset key first and only falls back to an older raw
 * byte value, mapped to the nearest preset. persistPreset writes the key, drops the byte value and
 * pushes the resolved limit to CameraAnalysisCachePolicy. HALF_AVAILABLE is measured against free
 * cache space when resolved, but counts as a fixed 8 GiB when matching old byte values.
 */
package com.ixrotra.actionmoments.util

import android.content.Context
import com.ixrotra.actionmoments.camera.CameraAnalysisCachePolicy

class AnalysisCacheSettingsStore(context: Context) {

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadPreset(): LimitPreset {
        LimitPreset.fromStorageKey(prefs.getString(KEY_LIMIT_PRESET, null))?.let { return it }
        // With no stored byte value the default of 2 GiB is used, which is 2 GiB from GB_4, 6 from
        // HALF_AVAILABLE and 14 from GB_16, so it maps to GB_4.
        val legacyLimitBytes = prefs.getLong(KEY_LIMIT_BYTES, 2L * GIB)
        return normalizePreset(legacyLimitBytes)
    }

    fun loadResolvedLimitBytes(): Long = resolveLimitBytes(loadPreset())

    fun resolveLimitBytes(preset: LimitPreset): Long {
        return when (preset) {
            LimitPreset.GB_4 -> 4L * GIB
            LimitPreset.GB_16 -> 16L * GIB
            LimitPreset.HALF_AVAILABLE -> {
                // The value is read on every call, so the limit follows current free space. For
                // example, 3 GiB usable halves to 1.5 GiB and is raised to the 2 GiB floor.
                val usable = appContext.cacheDir.usableSpace
                (usable / 2L).coerceAtLeast(2L * GIB)
            }
        }
    }

    fun persistPreset(preset: LimitPreset) {
        // Dropping the old byte value means a later load cannot fall back to it.
        prefs.edit()
            .putString(KEY_LIMIT_PRESET, preset.storageKey)
            .remove(KEY_LIMIT_BYTES)
            .apply()
        CameraAnalysisCachePolicy.updateCacheLimitBytes(resolveLimitBytes(preset))
    }

    companion object {
        private const val PREFS_NAME = "analysis_cache_settings"
        private const val KEY_LIMIT_PRESET = "limit_preset"
        private const val KEY_LIMIT_BYTES = "limit_bytes"

        private const val GIB = 1024L * 1024L * 1024L

        val LIMIT_PRESETS = listOf(
            LimitPreset.GB_4,
            LimitPreset.GB_16,
            LimitPreset.HALF_AVAILABLE
        )

        // Maps a legacy byte limit to the preset whose nominal size is closest.
        fun normalizePreset(limitBytes: Long): LimitPreset {
            // On a tie, minBy keeps the earlier preset in the list. For example, 12 GiB is 4 GiB
            // from both GB_16 and HALF_AVAILABLE, and GB_16 wins.
            return LIMIT_PRESETS.minBy { kotlin.math.abs(it.resolveLimitBytes() - limitBytes) }
        }

        private fun LimitPreset.resolveLimitBytes(): Long {
            return when (this) {
                LimitPreset.GB_4 -> 4L * GIB
                LimitPreset.GB_16 -> 16L * GIB
                LimitPreset.HALF_AVAILABLE -> 8L * GIB
            }
        }

        enum class LimitPreset(val storageKey: String) {
            GB_4("4gb"),
            GB_16("16gb"),
            HALF_AVAILABLE("half_available");

            companion object {
                fun fromStorageKey(storageKey: String?): LimitPreset? {
                    // A null or unknown key gives null, which sends loadPreset to the fallback.
                    return entries.firstOrNull { it.storageKey == storageKey }
                }
            }
        }
    }
}
