/*
 * Attaches an Equalizer and a LoudnessEnhancer to a player's audio session, and mirrors their
 * state in FileLog's playback-audio context. setEnabled and onAudioSessionIdChanged both lead into
 * attachToAudioSession, which rebuilds the effects when the session differs from the attached one.
 * Disabling or release tears them down through releaseEffects. The enabled flag, the two effects
 * and currentAudioSessionId are shared state. The session id returns to 0 whenever neither effect
 * is held, so a later call with the same id attaches again.
 */
package com.ixrotra.actionmoments.processing

import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer

import com.ixrotra.actionmoments.util.FileLog

class PlaybackNoiseReducer {
    private var equalizer: Equalizer? = null
    private var loudnessEnhancer: LoudnessEnhancer? = null
    private var enabled: Boolean = false
    /**
     * UNSET_AUDIO_SESSION_ID (0) means no session. A real session id is never 0 here, because
     * attachToAudioSession rejects ids of 0 or below.
     */
    private var currentAudioSessionId: Int = UNSET_AUDIO_SESSION_ID

    fun setEnabled(enabled: Boolean, audioSessionId: Int) {
        // The flag is stored first, so that a later onAudioSessionIdChanged knows whether to
        // attach, even when the id passed here is not yet usable.
        this.enabled = enabled
        FileLog.w(
            PLAYBACK_AUDIO_LOG_TAG,
            "setEnabled requested=$enabled audioSessionId=$audioSessionId currentAudioSessionId=$currentAudioSessionId"
        )
        FileLog.updateContext(
            PLAYBACK_AUDIO_CONTEXT_SECTION,
            mapOf(
                "denoiseRequested" to enabled.toString(),
                "requestedAudioSessionId" to audioSessionId.toString()
            )
        )
        if (!enabled) {
            releaseEffects()
            return
        }
        attachToAudioSession(audioSessionId)
    }

    fun onAudioSessionIdChanged(audioSessionId: Int) {
        FileLog.w(
            PLAYBACK_AUDIO_LOG_TAG,
            "onAudioSessionIdChanged audioSessionId=$audioSessionId enabled=$enabled"
        )
        FileLog.updateContext(
            PLAYBACK_AUDIO_CONTEXT_SECTION,
            mapOf("reportedAudioSessionId" to audioSessionId.toString())
        )
        // A session change while disabled is only logged. Effects attach on the next
        // setEnabled(true).
        if (!enabled) {
            return
        }
        attachToAudioSession(audioSessionId)
    }

    fun release() {
        // Clearing enabled stops later session-change callbacks from reattaching effects after
        // release.
        enabled = false
        releaseEffects()
    }

    private fun attachToAudioSession(audioSessionId: Int) {
        // For ids of 0 or below, any effects already attached are kept, and only the context
        // records the failure.
        if (audioSessionId <= 0) {
            FileLog.updateContext(
                PLAYBACK_AUDIO_CONTEXT_SECTION,
                mapOf(
                    "equalizerAttached" to "false",
                    "attachedAudioSessionId" to null,
                    "attachError" to "invalid-audio-session"
                )
            )
            return
        }
        // If the session is the same and both effects are held, there is nothing to do. If either
        // effect failed earlier, the whole attach is retried.
        if (audioSessionId == currentAudioSessionId && equalizer != null && loudnessEnhancer != null) {
            return
        }
        // The old effects are released first, so that a session switch does not leave effects
        // bound to the previous session.
        releaseEffects()
        var configuration: NoiseReductionConfiguration? = null
        // Each effect is built in its own runCatching, so a failure in one leaves the other
        // usable. Failures are logged and written to the context, not thrown.
        val attachedEqualizer = runCatching {
            val equalizer = Equalizer(0, audioSessionId)
            // The equalizer stays disabled while its bands are set and is turned on only after
            // configureBands returns. If configuring throws, the effect is not stored.
            equalizer.enabled = false
            configuration = configureBands(equalizer)
            equalizer.enabled = true
            equalizer
        }.onFailure {
            FileLog.w(
                PLAYBACK_AUDIO_LOG_TAG,
                "failed to attach equalizer audioSessionId=$audioSessionId",
                it
            )
            FileLog.updateContext(
                PLAYBACK_AUDIO_CONTEXT_SECTION,
                mapOf(
                    "equalizerAttached" to "false",
                    "attachedAudioSessionId" to audioSessionId.toString(),
                    "attachError" to (it.message ?: it.javaClass.simpleName)
                )
            )
        }.getOrNull()
        equalizer = attachedEqualizer
        val attachedLoudnessEnhancer = runCatching {
            LoudnessEnhancer(audioSessionId).apply {
                enabled = false
                // Makeup gain in millibels
                setTargetGain(450)
                enabled = true
            }
        }.onFailure {
            FileLog.w(
                PLAYBACK_AUDIO_LOG_TAG,
                "failed to attach loudness enhancer audioSessionId=$audioSessionId",
                it
            )
            FileLog.updateContext(
                PLAYBACK_AUDIO_CONTEXT_SECTION,
                mapOf(
                    "loudnessEnhancerAttached" to "false",
                    "makeupGainMb" to null,
                    "loudnessAttachError" to (it.message ?: it.javaClass.simpleName)
                )
            )
        }.getOrNull()
        loudnessEnhancer = attachedLoudnessEnhancer
        // The session counts as attached if at least one effect exists. For example, if the
        // equalizer fails but the enhancer attaches, the id is stored, and the next call with that
        // id misses the early return and retries.
        currentAudioSessionId = if (attachedEqualizer == null && attachedLoudnessEnhancer == null) {
            UNSET_AUDIO_SESSION_ID
        } else {
            audioSessionId
        }
        // configuration is set only when the equalizer attached, so a run where only the loudness
        // enhancer attached writes no success entry.
        configuration?.let { noiseReduction ->
            FileLog.w(
                PLAYBACK_AUDIO_LOG_TAG,
                "attached playback effects audioSessionId=$audioSessionId bands=${noiseReduction.centerFreqsMilliHz.joinToString()} levels=${noiseReduction.desiredLevels.joinToString()} makeupGainMb=450 loudnessAttached=${attachedLoudnessEnhancer != null}"
            )
            FileLog.updateContext(
                PLAYBACK_AUDIO_CONTEXT_SECTION,
                mapOf(
                    "equalizerAttached" to "true",
                    "attachedAudioSessionId" to audioSessionId.toString(),
                    "attachError" to null,
                    "bandCentersMilliHz" to noiseReduction.centerFreqsMilliHz.joinToString(),
                    "bandLevelsMilliBel" to noiseReduction.desiredLevels.joinToString(),
                    "bandLevelRange" to "${noiseReduction.minLevel.toInt()}..${noiseReduction.maxLevel.toInt()}",
                    "loudnessEnhancerAttached" to (attachedLoudnessEnhancer != null).toString(),
                    "makeupGainMb" to "450",
                    "loudnessAttachError" to null
                )
            )
        }
    }

    /**
     * Reads the band count, center frequencies and level range (index 0 is min, index 1 is max),
     * then computes one level per band. The levels are applied by index, so desiredLevels must
     * stay in band order: a 5-band equalizer gets setBandLevel for indices 0 to 4.
     */
    private fun configureBands(equalizer: Equalizer): NoiseReductionConfiguration {
        val levelRange = equalizer.bandLevelRange
        val centerFreqsMilliHz = buildList(equalizer.numberOfBands.toInt()) {
            for (bandIndex in 0 until equalizer.numberOfBands.toInt()) {
                add(equalizer.getCenterFreq(bandIndex.toShort()))
            }
        }
        val desiredLevels = buildNoiseReductionBandLevels(
            centerFreqsMilliHz = centerFreqsMilliHz,
            minLevel = levelRange[0],
            maxLevel = levelRange[1]
        )
        desiredLevels.forEachIndexed { bandIndex, bandLevel ->
            equalizer.setBandLevel(bandIndex.toShort(), bandLevel)
        }
        return NoiseReductionConfiguration(
            centerFreqsMilliHz = centerFreqsMilliHz,
            desiredLevels = desiredLevels,
            minLevel = levelRange[0],
            maxLevel = levelRange[1]
        )
    }

    private fun releaseEffects() {
        // The log line is written only when something was held, but the context is reset on every
        // call, including a first setEnabled(false).
        if (equalizer != null || loudnessEnhancer != null || currentAudioSessionId != UNSET_AUDIO_SESSION_ID) {
            FileLog.w(
                PLAYBACK_AUDIO_LOG_TAG,
                "releasePlaybackEffects audioSessionId=$currentAudioSessionId"
            )
        }
        equalizer?.release()
        loudnessEnhancer?.release()
        equalizer = null
        loudnessEnhancer = null
        currentAudioSessionId = UNSET_AUDIO_SESSION_ID
        FileLog.updateContext(
            PLAYBACK_AUDIO_CONTEXT_SECTION,
            mapOf(
                "equalizerAttached" to "false",
                "attachedAudioSessionId" to null,
                "bandCentersMilliHz" to null,
                "bandLevelsMilliBel" to null,
                "bandLevelRange" to null,
                "loudnessEnhancerAttached" to "false",
                "makeupGainMb" to null,
                "loudnessAttachError" to null
            )
        )
    }
}
