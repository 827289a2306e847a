/*
 * Draws a fixed-width, non-working sample of an app button: a key cap with a bold single-line
 * label and a right arrow. It uses the palette, size and font given by the caller. The sample's
 * enabled state is passed to the key cap, and a disabled sample also dims the label and arrow.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.ui.components.KeyCapPalette
import com.ixrotra.actionmoments.ui.components.KeyCapSurface

/**
 * A sample of an app button in the given palette and size; clicking it does nothing. A disabled
 * sample shows the button's look before it can be used.
 */
@Composable
fun HelpAmButtonShowcase(
    label: String,
    palette: KeyCapPalette,
    enabled: Boolean = true,
    width: Dp,
    height: Dp = 44.dp,
    fontSize: TextUnit = 15.sp,
    iconSize: Dp = 16.dp
) {
    // The palette's content color is dimmed to 45% alpha when disabled, for both the label and the
    // arrow.
    val contentColor = if (enabled) palette.contentColor else palette.contentColor.copy(alpha = 0.45f)
    KeyCapSurface(
        palette = palette,
        onClick = HelpAmButtonShowcaseClick,
        modifier = Modifier.width(width),
        enabled = enabled,
        minHeight = height,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
    ) {
        // The label and arrow are spaced 4 dp apart and centered vertically inside the cap.
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // maxLines = 1 keeps a long label on one line within the sample's fixed width.
            Text(label, color = contentColor, fontSize = fontSize, fontWeight = FontWeight.Bold, maxLines = 1)
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = contentColor,
                modifier = Modifier.size(iconSize)
            )
        }
    }
}
