/*
 * Draws a rounded, bordered card around the caller's content, with a bold one-line title laid over
 * the card's top border. Both children sit in one Box. The column is moved down 10dp, while the
 * title row is pinned to the top-start corner, so the title straddles the border line. The title's
 * background covers the border behind it.
 */
package com.ixrotra.actionmoments.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LegendPanel(
    title: String,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
    legendBackground: Color = wellSurface,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape is passed to clip, background and border so the fill and the outline share
    // the same rounded corners.
    val cardShape = RoundedCornerShape(14.dp)
    val cardColor = Color(0xFFEBECEE)
    val borderColor = Color(0xFFCDCFD2)
    val titleInset = 14.dp

    Box(modifier = modifier.fillMaxWidth()) {
        // The card starts below the top edge so the title row overlaps its border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .clip(cardShape)
                .background(cardColor, cardShape)
                .border(1.dp, borderColor, cardShape)
                .padding(contentPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }

        // Declared after the Column so it draws on top of the card. For the border to look broken
        // under the title, legendBackground must match whatever surrounds the card.
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = titleInset)
                .background(legendBackground)
                .padding(horizontal = 6.dp, vertical = 1.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // maxLines = 1 keeps the title on one line, so the title row stays short enough to sit
            // within the card's top padding.
            Text(
                text = title,
                color = Color(0xFF1F2933),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}
