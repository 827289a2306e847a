/*
 * Shows a modal prompt to buy or restore a premium unlock for one of two features. The prompt
 * reason picks the wording, and the billing UI state picks the layout and which buttons are
 * enabled. The dialog holds no state of its own: the caller passes in the reason and the state and
 * handles the three callbacks. Whenever the state changes, the dialog recomposes. Once isUnlocked
 * is true it becomes a plain confirmation with only a close button.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.billing.PremiumUnlockUiState

/**
 * Purchase and restore are only forwarded through callbacks, so any result of them reaches this
 * dialog only as a new uiState.
 */
@Composable
fun PremiumUnlockDialog(
    reason: PremiumUnlockPromptReason,
    uiState: PremiumUnlockUiState,
    onDismiss: () -> Unit,
    onPurchase: () -> Unit,
    onRestore: () -> Unit
) {
    // As an expression this when must be exhaustive, so adding a new reason value fails to compile
    // here and in the two whens below until it gets its own strings.
    val title = when (reason) {
        PremiumUnlockPromptReason.REMOTE_CAMERA -> stringResource(R.string.premium_unlock_dialog_title_camera)
        PremiumUnlockPromptReason.PANORAMA -> stringResource(R.string.premium_unlock_dialog_title_panorama)
    }
    val body = when (reason) {
        PremiumUnlockPromptReason.REMOTE_CAMERA -> stringResource(R.string.premium_unlock_dialog_body_camera)
        PremiumUnlockPromptReason.PANORAMA -> stringResource(R.string.premium_unlock_dialog_body_panorama)
    }
    // Each reason has exactly three highlight lines, and they are drawn as bullets only while the
    // feature is still locked.
    val highlights = when (reason) {
        PremiumUnlockPromptReason.REMOTE_CAMERA -> listOf(
            stringResource(R.string.premium_unlock_camera_highlight_primary),
            stringResource(R.string.premium_unlock_camera_highlight_secondary),
            stringResource(R.string.premium_unlock_camera_highlight_refund)
        )
        PremiumUnlockPromptReason.PANORAMA -> listOf(
            stringResource(R.string.premium_unlock_panorama_highlight_primary),
            stringResource(R.string.premium_unlock_panorama_highlight_secondary),
            stringResource(R.string.premium_unlock_panorama_highlight_refund)
        )
    }
    // With a formattedPrice such as "2,99 €", the label comes from the price format string with
    // that text as its argument. When the price is null, the plain purchase label is used instead.
    val buttonText = uiState.formattedPrice
        ?.let { stringResource(R.string.premium_unlock_button_purchase_price, it) }
        ?: stringResource(R.string.premium_unlock_button_purchase)

    // Tapping outside the dialog or pressing back calls onDismiss, just like the Not now or Close
    // button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (!uiState.isUnlocked) {
                // The button stays visible but is disabled while canPurchase is false, and its
                // disabled colors show that.
                Button(
                    onClick = onPurchase,
                    enabled = uiState.canPurchase,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFE17A2E),
                        contentColor = Color.White,
                        disabledContainerColor = Color(0xFFF1C6A9),
                        disabledContentColor = Color.White.copy(alpha = 0.78f)
                    ),
                    contentPadding = ButtonDefaults.ButtonWithIconContentPadding
                ) {
                    Text(buttonText)
                }
            }
        },
        dismissButton = {
            Column(horizontalAlignment = Alignment.End) {
                // Restore is hidden once the feature is unlocked, because nothing is left to
                // restore.
                if (!uiState.isUnlocked) {
                    TextButton(onClick = onRestore, enabled = uiState.canRestore) {
                        Text(stringResource(R.string.premium_unlock_button_restore))
                    }
                }
                // The dismiss button is always present, so the dialog can be closed in every
                // state. Only its label changes with isUnlocked.
                TextButton(onClick = onDismiss) {
                    Text(
                        if (uiState.isUnlocked) {
                            stringResource(R.string.premium_unlock_button_close)
                        } else {
                            stringResource(R.string.premium_unlock_button_not_now)
                        }
                    )
                }
            }
        },
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(title, color = TextPrimary, fontWeight = FontWeight.Bold)
                ProBadge(true)
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Once the feature is unlocked, the reason-specific body text is replaced by the
                // shared active message.
                Text(
                    text = if (uiState.isUnlocked) {
                        stringResource(R.string.premium_unlock_active)
                    } else {
                        body
                    },
                    color = TextPrimary
                )
                if (!uiState.isUnlocked) {
                    // The separate price line appears only when a formatted price exists. Without
                    // one, neither the line nor a price in the button label is shown.
                    uiState.formattedPrice?.let { formattedPrice ->
                        Text(
                            text = stringResource(R.string.premium_unlock_price_line, formattedPrice),
                            color = TextPrimary,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    highlights.forEach { highlight ->
                        PremiumUnlockBulletText(highlight)
                    }
                    Text(
                        text = stringResource(R.string.premium_unlock_refund_contact),
                        color = TextSecond
                    )
                }
                // A null or blank message shows nothing, which avoids an empty padded line.
                // Messages are also hidden once unlocked, so a message left over from purchasing
                // does not stay under the active text.
                val message = uiState.message?.takeIf { it.isNotBlank() && !uiState.isUnlocked }
                if (message != null) {
                    Text(
                        text = message,
                        color = TextSecond,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }
        }
    )
}

/**
 * Adds a bullet prefix to a highlight and draws it in the secondary text color, set apart from the
 * primary body text.
 */
@Composable
private fun PremiumUnlockBulletText(text: String) {
    Text(
        text = "• $text",
        color = TextSecond,
        textAlign = TextAlign.Start
    )
}
