/*
 * Renders an error inside an AmCard as a centered column with a title, the message in a darker
 * red, and an optional row of buttons. The title falls back to a warning glyph when none is given.
 * Each action button appears only when both its callback and its label are non-null.
 */
package com.ixrotra.actionmoments.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.ixrotra.actionmoments.ui.theme.spacing

/**
 * Passing a handler without its label, or a label without its handler, hides that button without
 * any error.
 */
@Composable
fun AmErrorState(
    message: String,
    modifier: Modifier = Modifier,
    title: String? = null,
    onRetry: (() -> Unit)? = null,
    retryLabel: String? = null,
    onSecondaryAction: (() -> Unit)? = null,
    secondaryActionLabel: String? = null,
) {
    AmCard(modifier = modifier) {
        // Filling the card width lets CenterHorizontally center the text and the button row across
        // the whole card rather than within a shrink-wrapped column.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Both colors are fixed ARGB values, so they do not follow the MaterialTheme color
            // scheme or switch with dark mode.
            Text(
                text = title ?: "⚠",
                style = MaterialTheme.typography.titleMedium,
                color = Color(0xFFA63A2C),
                textAlign = TextAlign.Center,
            )
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFF7E2418),
                textAlign = TextAlign.Center,
            )
            // Action row is shown only when at least one action has both a handler and a label
            if (
                (onRetry != null && retryLabel != null) ||
                (onSecondaryAction != null && secondaryActionLabel != null)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The secondary action is placed first, so retry sits at the trailing end.
                    // Both buttons use the Secondary variant, so their order is the only visual
                    // difference between them.
                    if (onSecondaryAction != null && secondaryActionLabel != null) {
                        AmButton(
                            label = secondaryActionLabel,
                            onClick = onSecondaryAction,
                            variant = AmButtonVariant.Secondary,
                        )
                    }
                    if (onRetry != null && retryLabel != null) {
                        AmButton(
                            label = retryLabel,
                            onClick = onRetry,
                            variant = AmButtonVariant.Secondary,
                        )
                    }
                }
            }
        }
    }
}
