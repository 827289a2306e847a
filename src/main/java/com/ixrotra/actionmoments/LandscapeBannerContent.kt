/*
 * Supplies the landscape banner as a composable lambda, wiring its settings and diagnostics
 * callbacks to shared state passed in at construction.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.ui.LandscapeBrandBanner

/**
 * Both Booleans are captured once as plain values, so a changed prompt or premium status needs a
 * new instance.
 */
internal class LandscapeBannerContent(
    private val hasPendingDiagnosticsPrompt: Boolean,
    private val isPremiumUnlocked: Boolean,
    private val showSettings: MutableState<Boolean>,
    private val logViewerText: MutableState<String>,
    private val showLogViewer: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each settings tap flips showSettings, so tapping again closes settings.
        LandscapeBrandBanner(
            hasCrashLog = hasPendingDiagnosticsPrompt,
            isPro = isPremiumUnlocked,
            onOpenSettings = { showSettings.value = !showSettings.value },
            // The diagnostics action is only offered while a prompt is pending.
            onOpenDiagnostics = if (hasPendingDiagnosticsPrompt) {
                { openLogViewer(logViewerText, showLogViewer) }
            } else {
                null
            }
        )
    }
}
