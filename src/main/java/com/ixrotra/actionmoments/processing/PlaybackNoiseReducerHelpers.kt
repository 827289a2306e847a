/*
 * Gives each band's center frequency the BasicDenoiseProfile level, clamped to the device range.
 * Also holds the playback-audio constants.
 */
@file:JvmName("PlaybackNoiseReducerKt")

package com.ixrotra.actionmoments.processing

fun buildNoiseReductionBandLevels(
    centerFreqsMilliHz: List<Int>,
    minLevel: Short,
    maxLevel: Short
): List<Short> {
    // The output keeps the input's order and size. For example, a profile value of 2000 with
    // maxLevel 1500 becomes 1500.
    return centerFreqsMilliHz.map { centerFreqMilliHz ->
        BasicDenoiseProfile.bandLevelMilliBelForFrequency(centerFreqMilliHz)
            .coerceIn(minLevel.toInt(), maxLevel.toInt())
            .toShort()
    }
}

internal const val PLAYBACK_AUDIO_CONTEXT_SECTION = "playback-audio"

internal const val PLAYBACK_AUDIO_LOG_TAG = "PlaybackAudio"

internal const val UNSET_AUDIO_SESSION_ID = 0
