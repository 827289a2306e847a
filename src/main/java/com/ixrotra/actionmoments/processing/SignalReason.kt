/*
 * Lists what triggered a signal point: luma, motion, centroid or audio.
 */
package com.ixrotra.actionmoments.processing

enum class SignalReason {
    LUMA_JUMP,
    MOTION_SHIFT,
    CENTROID_JUMP,
    AUDIO_JUMP,
    AUDIO_SUSTAIN,
    AUDIO_BREAKOUT,
}
