/*
 * Draws a working button for the help screen: a key cap in the standard button palette with an
 * accent-blue face. Content placed in the row without an explicit color takes the accent color,
 * and items are spaced and centered vertically.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.ixrotra.actionmoments.ui.components.KeyCapPalette
import com.ixrotra.actionmoments.ui.components.KeyCapSurface

/**
 * A real button of the help screen (not a showcase): a key cap whose content is laid out in a row.
 */
@Composable
fun HelpActionButton(
    onClick: () -> Unit,
    enabled: Boolean,
    content: @Composable RowScope.() -> Unit
) {
    KeyCapSurface(
        palette = KeyCapPalette(faceLight = BtnTop, faceDark = BtnBottom, contentColor = AccentBlue),
        onClick = onClick,
        enabled = enabled
    ) {
        // Text and icons in the content that set no color of their own inherit AccentBlue through
        // LocalContentColor.
        CompositionLocalProvider(LocalContentColor provides AccentBlue) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = content
            )
        }
    }
}
