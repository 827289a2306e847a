/*
 * Resolves a label resource and draws it with HelpAmButtonShowcase. It uses an inline
 * KeyCapPalette of fixed colors, a 150 by 40 dp button, 13 sp text and a 12 dp icon.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixrotra.actionmoments.R

@Composable
internal fun HelpExternalSourcesButtonShowcase() {
    val label = stringResource(R.string.source_external_horizontal)

    // This matches every size argument in HelpCameraReadyButtonShowcase; only the two face colors
    // differ. A size change meant for both must be made in both files.
    val palette = com.ixrotra.actionmoments.ui.components.KeyCapPalette(
        faceLight = androidx.compose.ui.graphics.Color(0xFFF0C24E),
        faceDark = androidx.compose.ui.graphics.Color(0xFFD49423),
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
