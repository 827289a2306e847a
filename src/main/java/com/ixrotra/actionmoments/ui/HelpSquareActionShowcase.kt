/*
 * Draws one key cap at a fixed 64 dp with a centred label. isStrong goes both to the surface, as
 * its selected flag, and to the text styling, so the two always agree.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.ui.components.KeyCapPalette
import com.ixrotra.actionmoments.ui.components.KeyCapSurface

/**
 * A sample of the analysis panel's square action key; clicking it does nothing. A strong key is
 * drawn pressed, in its palette's dark face.
 */
@Composable
fun HelpSquareActionShowcase(
    label: String,
    palette: KeyCapPalette,
    isStrong: Boolean = false
) {
    // The size is fixed, so a long label wraps within the key and is cut off after two lines.
    KeyCapSurface(
        palette = palette,
        onClick = HelpSquareActionShowcaseClick,
        modifier = Modifier.size(64.dp),
        selected = isStrong,
        contentPadding = PaddingValues(4.dp)
    ) {
        // Colour and weight follow isStrong: bold in the selected content colour when strong,
        // otherwise semibold in the normal content colour.
        Text(
            label,
            color = if (isStrong) palette.selectedContentColor else palette.contentColor,
            fontSize = 13.sp,
            fontWeight = if (isStrong) FontWeight.Bold else FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
    }
}
