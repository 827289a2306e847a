/*
 * Shows the stop action's label on a square keycap preview. It is the only analysis key here that
 * passes isStrong = true and a palette other than the shared grey one, with Color.White content,
 * which sets it apart from the analyze and done keys.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.components.KeyCapPalette

internal object HelpStopKeyShowcase {
    @Composable
    fun ColumnScope.Content() {
        HelpSquareActionShowcase(
            label = stringResource(R.string.analysis_action_stop),
            palette = KeyCapPalette(
                faceLight = Color(0xFFEC7B7B),
                faceDark = Color(0xFFB23232),
                contentColor = Color.White,
            ),
            isStrong = true,
        )
    }
}
