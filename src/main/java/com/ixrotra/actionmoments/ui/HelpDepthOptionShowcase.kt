/*
 * Draws a display-only sample of an analysis depth option. It shows a radio mark in the accent or
 * secondary color, a title that turns bold when selected, and an optional small info icon.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A sample of one analysis depth option: its radio mark, its title and, when hasToolTip, the info
 * mark that the panel shows beside options with a tooltip. It cannot be changed.
 */
@Composable
fun HelpDepthOptionShowcase(
    title: String,
    selected: Boolean = false,
    hasToolTip: Boolean = true
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Passing null for onClick makes the radio mark purely visual, so tapping it changes
        // nothing.
        RadioButton(
            selected = selected,
            onClick = null,
            modifier = Modifier.size(28.dp),
            colors = RadioButtonDefaults.colors(selectedColor = AccentBlue, unselectedColor = TextSecond)
        )
        Text(
            title,
            color = TextPrimary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
        // The info icon has no content description and no action; it only mirrors how the icon
        // looks.
        if (hasToolTip) {
            Icon(Icons.Outlined.Info, contentDescription = null, tint = TextSecond, modifier = Modifier.size(14.dp))
        }
    }
}
