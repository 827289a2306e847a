/*
 * Shows the done action's label on a square keycap preview. Its palette values are written out
 * again here, not shared with HelpAnalyzeKeyShowcase, so a colour change must be made in both
 * objects.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.components.KeyCapPalette

internal object HelpDoneKeyShowcase {
    @Composable
    fun ColumnScope.Content() {
        HelpSquareActionShowcase(
            label = stringResource(R.string.analysis_action_done),
            palette = KeyCapPalette(
                faceLight = Color(0xFFADB4BD),
                faceDark = Color(0xFF6E7782),
                contentColor = Color(0xFF1E252B),
            ),
        )
    }
}
