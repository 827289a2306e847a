package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A card for a group of related controls: the group's title and explanation, then the samples
 * that content lays out below them.
 */
@Composable
fun HelpGroupedActionCard(
    title: String,
    body: String,
    content: @Composable ColumnScope.() -> Unit
) {
    val shape = RoundedCornerShape(12.dp)
    // Putting padding after background and border places the 12.dp inset inside the drawn edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BtnTop, shape)
            .border(1.dp, CardEdge, shape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        HelpInfoRow(title, body)
        // content runs in this Column, so each of its top-level children also gets the 10.dp gap.
        content()
    }
}
