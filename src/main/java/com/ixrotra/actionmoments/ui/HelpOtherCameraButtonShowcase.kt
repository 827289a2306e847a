/*
 * Shows the other-camera action button for the help screen. Its colors come from the Secondary
 * variant through paletteFor, with a fixed 150 by 36 dp size and a 12 dp icon.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.components.AmButtonVariant
import com.ixrotra.actionmoments.ui.components.paletteFor

@Composable
internal fun HelpOtherCameraButtonShowcase() {
    val label = stringResource(R.string.camera_action_other)

    val palette = paletteFor(AmButtonVariant.Secondary)
    // enabled is not passed, so HelpAmButtonShowcase's default applies.
    HelpAmButtonShowcase(
        label = label,
        palette = palette,
        width = 150.dp,
        height = 36.dp,
        iconSize = 12.dp
    )
}
