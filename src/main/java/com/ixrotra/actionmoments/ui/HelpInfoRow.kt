/*
 * Draws a full-width text-only help entry: a bold 14 sp title over a 13 sp secondary-colored body,
 * 2 dp apart.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A help entry made of text only: a bold title over its explanation.
 */
@Composable
fun HelpInfoRow(title: String, body: String) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The fixed line height keeps multi-line explanations evenly spaced.
        Text(body, color = TextSecond, fontSize = 13.sp, lineHeight = 18.sp)
    }
}
