/*
 * Maps an equalizer band's center frequency, given in millihertz, to a fixed gain in millibels,
 * and converts millibels to a linear amplitude factor. Thresholds are checked from the lowest
 * cut-off upward, and the first match wins.
 */
package com.ixrotra.actionmoments.processing

import kotlin.math.pow

object BasicDenoiseProfile {
    const val LOW_CUT_FREQUENCY_MHZ = 150_000
    const val LOW_MID_CUT_FREQUENCY_MHZ = 550_000
    const val PRESENCE_CUT_FREQUENCY_MHZ = 1_200_000
    const val SPEECH_CLARITY_BOOST_FREQUENCY_MHZ = 2_600_000
    const val HIGH_CRACKLE_CUT_FREQUENCY_MHZ = 3_200_000

    const val STRONG_ATTENUATION_MB = -1_200
    const val MEDIUM_ATTENUATION_MB = -700
    const val LIGHT_ATTENUATION_MB = -200
    const val SPEECH_CLARITY_BOOST_MB = 300
    const val HIGH_CRACKLE_ATTENUATION_MB = -900

    const val MAKEUP_GAIN_MB = 450

    /**
     * Example: 1 kHz (1_000_000) passes the 550_000 check and matches 1_200_000, giving -200.
     * Centers above 2_600_000 but below 3_200_000 reach the else branch and get 0.
     */
    fun bandLevelMilliBelForFrequency(centerFreqMilliHz: Int): Int {
        return when {
            centerFreqMilliHz <= LOW_CUT_FREQUENCY_MHZ -> STRONG_ATTENUATION_MB
            centerFreqMilliHz <= LOW_MID_CUT_FREQUENCY_MHZ -> MEDIUM_ATTENUATION_MB
            centerFreqMilliHz <= PRESENCE_CUT_FREQUENCY_MHZ -> LIGHT_ATTENUATION_MB
            centerFreqMilliHz <= SPEECH_CLARITY_BOOST_FREQUENCY_MHZ -> SPEECH_CLARITY_BOOST_MB
            centerFreqMilliHz >= HIGH_CRACKLE_CUT_FREQUENCY_MHZ -> HIGH_CRACKLE_ATTENUATION_MB
            else -> 0
        }
    }

    /**
     * Computes 10^(mB/2000), since 2000 mB (20 dB) is a tenfold change in amplitude;
     * MAKEUP_GAIN_MB 450 gives about 1.68.
     */
    fun amplitudeForMilliBel(milliBel: Int): Float {
        return 10f.pow(milliBel / 2_000f)
    }
}
