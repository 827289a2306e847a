package com.ixrotra.actionmoments.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.ixrotra.actionmoments.ui.TextSecond

/**
 * Card with one centred line telling that a list or panel has nothing to show.
 */
@Composable
fun AmEmptyState(
    text: String,
) {
    AmCard {
        // Full width lets TextAlign.Center centre the line across the whole card; otherwise the
        // text would only span its own width.
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = TextSecond,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
