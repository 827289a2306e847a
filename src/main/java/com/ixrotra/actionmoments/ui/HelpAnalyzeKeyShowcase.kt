package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.components.KeyCapPalette

/**
 * Analyze key showcase; it uses the same grey KeyCapPalette values as the done key in
 * HelpDoneKeyShowcase.
 */
internal object HelpAnalyzeKeyShowcase {
    /**
     * The three colours are written out here rather than shared with HelpDoneKeyShowcase, so a
     * change to one key's grey does not reach the other.
     */
    @Composable
    fun ColumnScope.Content() {
        // isStrong is left at its default here, unlike the stop key, which sets it to true.
        HelpSquareActionShowcase(
            label = stringResource(R.string.analysis_action_analyze),
            palette = KeyCapPalette(
                faceLight = Color(0xFFADB4BD),
                faceDark = Color(0xFF6E7782),
                contentColor = Color(0xFF1E252B),
            ),
        )
    }
}
