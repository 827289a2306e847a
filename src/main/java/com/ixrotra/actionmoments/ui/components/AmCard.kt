/*
 * Wraps caller content in a full-width Box drawn as a card: clipped to a 14dp rounded shape, then
 * filled, outlined and padded.
 */
package com.ixrotra.actionmoments.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixrotra.actionmoments.ui.theme.spacing

private val CardSurface = Color(0xFFEBECEE)
private val CardBorder = Color(0xFFCDCFD2)

/**
 * 通用卡片容器：浅色底 + 1dp 描边 + 14dp 圆角，默认 md padding。
 */
@Composable
fun AmCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // A null contentPadding falls back to the theme's md spacing, so callers that want no inset
    // must pass PaddingValues(0.dp) explicitly.
    val pad = contentPadding ?: PaddingValues(MaterialTheme.spacing.md)
    val shape = RoundedCornerShape(14.dp)
    // Order matters: padding comes last so the inset sits inside the 1dp border, and the border
    // reuses the clip shape so its corners match.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(CardSurface, shape)
            .border(1.dp, CardBorder, shape)
            .padding(pad),
        content = content,
    )
}
