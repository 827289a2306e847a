/*
 * Clears any pending premium-unlock prompt once premium is unlocked.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.MainActivity.Companion.setPremiumUnlockPrompt

import com.ixrotra.actionmoments.ui.PremiumUnlockPromptReason

/**
 * It can only remove a prompt; it never sets one.
 */
internal suspend fun premiumUnlockPromptEffect(
    isPremiumUnlocked: Boolean,
    premiumUnlockPrompt: MutableState<PremiumUnlockPromptReason?>
) {
    // When premium is still locked, the current prompt reason is left as it is.
    if (isPremiumUnlocked) {
        setPremiumUnlockPrompt(premiumUnlockPrompt, null)
    }
}
