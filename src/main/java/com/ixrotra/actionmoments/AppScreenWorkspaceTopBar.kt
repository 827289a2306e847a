/*
 * Passes the banner flags and the settings and log viewer holders straight through, so the banner
 * can open those screens by writing to them.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The workspace's top bar: the brand banner with the settings and diagnostics actions. */
@Composable
internal fun AppScreenWorkspaceTopBar(
    hasPendingDiagnosticsPrompt: Boolean,
    isPremiumUnlocked: Boolean,
    showSettings: MutableState<Boolean>,
    logViewerText: MutableState<String>,
    showLogViewer: MutableState<Boolean>
) {
    // LandscapeBannerContent returns a composable function, which is called at once to emit the
    // banner here.
    LandscapeBannerContent(
        hasPendingDiagnosticsPrompt = hasPendingDiagnosticsPrompt,
        isPremiumUnlocked = isPremiumUnlocked,
        showSettings = showSettings,
        logViewerText = logViewerText,
        showLogViewer = showLogViewer
    )()
}
