package com.ixrotra.actionmoments.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Surface of the inset well; panels drawn inside it (e.g. LegendPanel's title) match it.
 */
val wellSurface = Color(0xFFDCDEE1)

/**
 * Recessed well: a fixed [header] above a [content] area that takes the remaining height.
 */
@Composable
fun InsetScrollWell(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    // Clipping to the same shape as the background and border keeps header and content inside the
    // rounded corners.
    Column(
        modifier = modifier
            .clip(shape)
            .background(wellSurface, shape)
            .border(1.dp, Color(0xFFC4C7CB), shape)
    ) {
        header()
        // weight(1f) gives the content all the height the header leaves. Only the content gets
        // horizontal padding; the header runs edge to edge.
        Box(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp)) {
            content()
        }
    }
}
