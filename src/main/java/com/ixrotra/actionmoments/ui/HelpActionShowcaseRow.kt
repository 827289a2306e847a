package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A help entry with a sample of the control on the left, in a slot at least slotHeight tall so
 * rows of one group line up, and its title and explanation on the right.
 */
@Composable
fun HelpActionShowcaseRow(
    title: String,
    body: String,
    slotHeight: Dp,
    content: @Composable ColumnScope.() -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 112.dp width makes every text column start at the same x; heightIn sets only a
        // floor, so a taller sample still grows the row.
        Column(
            modifier = Modifier.width(112.dp).heightIn(min = slotHeight),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content
        )
        // weight(1f) gives the text whatever width remains after the slot and the 12.dp gap.
        Column(Modifier.weight(1f)) {
            HelpInfoRow(title, body)
        }
    }
}
