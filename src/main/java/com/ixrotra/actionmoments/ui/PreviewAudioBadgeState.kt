package com.ixrotra.actionmoments.ui

/** The audio badge on the previewed clip: muted, or basic denoise on or off. */
enum class PreviewAudioBadgeState {
    /**
     * There is no muted-with-denoise state, so MUTED does not say whether denoise is on.
     */
    MUTED,
    DENOISE_ON,
    DENOISE_OFF,
}
