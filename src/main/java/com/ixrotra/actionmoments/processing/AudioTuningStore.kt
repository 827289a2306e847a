/*
 * Persists an AudioTuningConfig in a private SharedPreferences file, with one key per field. load
 * rebuilds a config and falls back to each field's AudioTuningConfig default for any missing key.
 * persist writes all five fields, and reset removes them so that the next load returns the
 * defaults again. The Double thresholds are stored as Float, so a loaded threshold may not equal
 * the written Double exactly.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context

class AudioTuningStore(context: Context) {
    /**
     * Uses the application context so the store keeps no reference to the caller's context;
     * MODE_PRIVATE keeps the file private to this app.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Each key is read on its own, so a file holding only some keys yields a mix of stored and
     * default values.
     */
    fun load(): AudioTuningConfig {
        val defaults = AudioTuningConfig()
        return AudioTuningConfig(
            jumpThreshold = prefs.getFloat(KEY_JUMP_THRESHOLD, defaults.jumpThreshold.toFloat()).toDouble(),
            sustainThreshold = prefs.getFloat(KEY_SUSTAIN_THRESHOLD, defaults.sustainThreshold.toFloat()).toDouble(),
            sustainMinConsecutiveBuckets = prefs.getInt(
                KEY_SUSTAIN_MIN_BUCKETS,
                defaults.sustainMinConsecutiveBuckets
            ),
            breakoutQuietThreshold = prefs.getFloat(
                KEY_BREAKOUT_QUIET_THRESHOLD,
                defaults.breakoutQuietThreshold.toFloat()
            ).toDouble(),
            breakoutJumpThreshold = prefs.getFloat(
                KEY_BREAKOUT_JUMP_THRESHOLD,
                defaults.breakoutJumpThreshold.toFloat()
            ).toDouble()
        )
    }

    /**
     * apply() writes to disk asynchronously, but an immediate load still sees the new values
     * through the in-memory preferences cache.
     */
    fun persist(config: AudioTuningConfig) {
        prefs.edit()
            .putFloat(KEY_JUMP_THRESHOLD, config.jumpThreshold.toFloat())
            .putFloat(KEY_SUSTAIN_THRESHOLD, config.sustainThreshold.toFloat())
            .putInt(KEY_SUSTAIN_MIN_BUCKETS, config.sustainMinConsecutiveBuckets)
            .putFloat(KEY_BREAKOUT_QUIET_THRESHOLD, config.breakoutQuietThreshold.toFloat())
            .putFloat(KEY_BREAKOUT_JUMP_THRESHOLD, config.breakoutJumpThreshold.toFloat())
            .apply()
    }

    /**
     * Removes only these five keys rather than clearing the whole file.
     */
    fun reset() {
        prefs.edit()
            .remove(KEY_JUMP_THRESHOLD)
            .remove(KEY_SUSTAIN_THRESHOLD)
            .remove(KEY_SUSTAIN_MIN_BUCKETS)
            .remove(KEY_BREAKOUT_QUIET_THRESHOLD)
            .remove(KEY_BREAKOUT_JUMP_THRESHOLD)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "audio_tuning_config"
        private const val KEY_JUMP_THRESHOLD = "jump_threshold"
        private const val KEY_SUSTAIN_THRESHOLD = "sustain_threshold"
        private const val KEY_SUSTAIN_MIN_BUCKETS = "sustain_min_buckets"
        private const val KEY_BREAKOUT_QUIET_THRESHOLD = "breakout_quiet_threshold"
        private const val KEY_BREAKOUT_JUMP_THRESHOLD = "breakout_jump_threshold"
    }
}
