/*
 * Draws a clickable rounded key-cap box whose face and border colors come from a KeyCapPalette and
 * switch with the selected flag. Content is padded and centered inside it.
 */
package com.ixrotra.actionmoments.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * selected only changes the colors, and clicking never flips it, so the caller must hold the state
 * and update it in onClick.
 */
@Composable
fun KeyCapSurface(
    palette: KeyCapPalette,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    minHeight: Dp = 40.dp,
    cornerRadius: Dp = 10.dp,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    // remember keeps one interaction source across recompositions, and with indication set to null
    // a press draws no visual effect.
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(cornerRadius)
    // 选中时表面与描边都使用深色
    val faceColor = if (selected) palette.faceDark else palette.faceLight
    // With selected set, the border takes the face color, so the outline merges into the face.
    val borderColor = if (selected) palette.faceDark else palette.borderColor
    // Padding comes after clickable, so the padded area also takes clicks. heightIn sets only a
    // minimum, so taller content can grow the key.
    Box(
        modifier = modifier
            .heightIn(min = minHeight)
            .clip(shape)
            .background(faceColor, shape)
            .border(1.dp, borderColor, shape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(contentPadding),
        contentAlignment = Alignment.Center,
        content = content,
    )
}
