/*
 * Shows the export button for the help screen. It uses the Primary variant palette and the export
 * label, and renders the button disabled at a fixed 152 dp width.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.components.AmButtonVariant
import com.ixrotra.actionmoments.ui.components.paletteFor

@Composable
internal fun HelpExportButtonShowcase() {
    val label = stringResource(R.string.export_selected_action)

    val palette = paletteFor(AmButtonVariant.Primary)
    // Height, font and icon sizes are not passed, so HelpAmButtonShowcase's defaults apply to
    // them.
    HelpAmButtonShowcase(
        label = label,
        palette = palette,
        enabled = false,
        width = 152.dp
    )
}
