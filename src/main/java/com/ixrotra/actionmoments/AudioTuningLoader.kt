/*
 * Adapts an AudioTuningStore into a no-argument function that returns the stored tuning config by
 * calling load on every invocation.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.processing.AudioTuningConfig
import com.ixrotra.actionmoments.processing.AudioTuningStore

internal class AudioTuningLoader(
    private val store: AudioTuningStore
) : () -> AudioTuningConfig {
    override fun invoke(): AudioTuningConfig = store.load()
}
