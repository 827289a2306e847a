/*
 * Shows the phone-video analyze button for the help screen, using the Primary variant palette at
 * 150 by 36 dp with a 12 dp icon.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.components.AmButtonVariant
import com.ixrotra.actionmoments.ui.components.paletteFor

@Composable
internal fun HelpRemoteAnalyzeButtonShowcase() {
    val label = stringResource(R.string.phone_video_action_analyze)

    val palette = paletteFor(AmButtonVariant.Primary)
    // enabled is passed as true. The export showcase uses the same Primary palette but passes
    // false, so the two help samples differ only in state and size.
    HelpAmButtonShowcase(
        label = label,
        palette = palette,
        enabled = true,
        width = 150.dp,
        height = 36.dp,
        iconSize = 12.dp
    )
}
