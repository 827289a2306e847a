/*
 * Renders a sample button for the help screen. It resolves a string resource as the label, builds
 * a KeyCapPalette from fixed colors, and passes both to HelpAmButtonShowcase with fixed sizes.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixrotra.actionmoments.R

@Composable
internal fun HelpCameraReadyButtonShowcase() {
    val label = stringResource(R.string.source_external_horizontal)

    // The palette is built inline instead of through paletteFor, so its colors follow no
    // AmButtonVariant.
    val palette = com.ixrotra.actionmoments.ui.components.KeyCapPalette(
        faceLight = androidx.compose.ui.graphics.Color(0xFF97D97A),
        faceDark = androidx.compose.ui.graphics.Color(0xFF58A94A),
        contentColor = androidx.compose.ui.graphics.Color.White
    )
    HelpAmButtonShowcase(
        label = label,
        palette = palette,
        width = 150.dp,
        height = 40.dp,
        fontSize = 13.sp,
        iconSize = 12.dp
    )
}
