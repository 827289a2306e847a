package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A help entry whose sample is too wide for a side slot: title and explanation, with the sample
 * on its own line below.
 */
@Composable
fun HelpWideActionRow(
    title: String,
    body: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HelpInfoRow(title, body)
        // content runs straight in this Column, so the sample starts at the left edge, 8.dp below
        // the text, rather than centred.
        content()
    }
}
