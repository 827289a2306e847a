/*
 * Maps reason ID strings to a display label resource and to a color family, using two independent
 * when-lookups with no shared state, so they can be called in any order. Each lookup first tries
 * the exact reason constants. An ID that matches none of them falls back to a catch-all: an
 * unknown label, or the OTHER family.
 */
package com.ixrotra.actionmoments.model

import com.ixrotra.actionmoments.R

/**
 * Turns reason IDs into localized labels and color families.
 * Reason IDs come from [ClipReasonIds].
 */
object ClipReasonLabels {
    /**
     * Exact constant matches are checked before the suffix test, so a listed stage ID always keeps
     * its own label.
     */
    fun labelResFor(reasonId: String): Int = when (reasonId) {
        ClipReasonIds.LUMA_JUMP -> R.string.clip_reason_luma_jump
        ClipReasonIds.MOTION_CHANGE -> R.string.clip_reason_motion_change
        ClipReasonIds.GENERIC_MOTION -> R.string.clip_reason_generic_motion
        ClipReasonIds.CAMERA_MOTION -> R.string.clip_reason_camera_motion
        ClipReasonIds.PERSON_ACTION -> R.string.clip_reason_person_action
        ClipReasonIds.CENTROID_JUMP -> R.string.clip_reason_centroid_jump
        ClipReasonIds.AUDIO_JUMP -> R.string.clip_reason_audio_jump
        ClipReasonIds.AUDIO_SUSTAIN -> R.string.clip_reason_audio_sustain
        ClipReasonIds.AUDIO_BREAKOUT -> R.string.clip_reason_audio_breakout
        ClipReasonIds.STAGE_REPRESENTATIVE_EARLY -> R.string.clip_reason_stage_early
        ClipReasonIds.STAGE_REPRESENTATIVE_EARLY_MID -> R.string.clip_reason_stage_early_mid
        ClipReasonIds.STAGE_REPRESENTATIVE_MID -> R.string.clip_reason_stage_mid
        ClipReasonIds.STAGE_REPRESENTATIVE_LATE_MID -> R.string.clip_reason_stage_late_mid
        ClipReasonIds.STAGE_REPRESENTATIVE_LATE -> R.string.clip_reason_stage_late
        ClipReasonIds.STAGE_REPRESENTATIVE_FALLBACK -> R.string.clip_reason_stage_fallback
        else -> when {
            // Any other ID ending in the stage suffix shares the fallback stage label. IDs that
            // match nothing get the unknown label.
            reasonId.endsWith(ClipReasonIds.STAGE_REPRESENTATIVE_SUFFIX) -> R.string.clip_reason_stage_fallback
            else -> R.string.clip_reason_unknown
        }
    }

    /**
     * Several reason IDs share a family, so this enum groups reasons coarsely for coloring rather
     * than identifying them.
     */
    enum class ColorFamily {
        SCENE,      // luma jump
        MOTION,     // generic motion, motion change, person action
        CAMERA,     // camera motion
        POSITION,   // centroid jump
        AUDIO,      // audio cues
        STAGE_EARLY,
        STAGE_MID,
        STAGE_LATE,
        OTHER
    }

    /**
     * No suffix test runs here. The stage fallback ID and unlisted suffixed IDs therefore land in
     * OTHER, even though labelResFor gives them the stage fallback label.
     */
    fun colorFamilyFor(reasonId: String): ColorFamily = when (reasonId) {
        ClipReasonIds.LUMA_JUMP -> ColorFamily.SCENE
        ClipReasonIds.GENERIC_MOTION,
        ClipReasonIds.MOTION_CHANGE,
        ClipReasonIds.PERSON_ACTION -> ColorFamily.MOTION
        ClipReasonIds.CAMERA_MOTION -> ColorFamily.CAMERA
        ClipReasonIds.CENTROID_JUMP -> ColorFamily.POSITION
        ClipReasonIds.AUDIO_JUMP,
        ClipReasonIds.AUDIO_SUSTAIN,
        ClipReasonIds.AUDIO_BREAKOUT -> ColorFamily.AUDIO
        ClipReasonIds.STAGE_REPRESENTATIVE_EARLY -> ColorFamily.STAGE_EARLY
        // Early-mid, mid and late-mid all collapse into STAGE_MID, so five stage labels share
        // three stage colors.
        ClipReasonIds.STAGE_REPRESENTATIVE_EARLY_MID,
        ClipReasonIds.STAGE_REPRESENTATIVE_MID,
        ClipReasonIds.STAGE_REPRESENTATIVE_LATE_MID -> ColorFamily.STAGE_MID
        ClipReasonIds.STAGE_REPRESENTATIVE_LATE -> ColorFamily.STAGE_LATE
        else -> ColorFamily.OTHER
    }
}
