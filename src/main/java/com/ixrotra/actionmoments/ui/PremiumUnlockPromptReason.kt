package com.ixrotra.actionmoments.ui

/** The premium feature that raised the unlock prompt. */
enum class PremiumUnlockPromptReason {
    /**
     * Both reasons match features listed in the settings unlock section.
     */
    REMOTE_CAMERA,
    PANORAMA,
}
