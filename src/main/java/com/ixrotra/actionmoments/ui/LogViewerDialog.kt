/*
 * Shows a modal dialog with the supplied text. Tapping outside and the close button both go
 * through onDismiss.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.R

/** The in-app log viewer: the given log text, scrollable, or a note when there is none. */
@Composable
fun LogViewerDialog(text: String, onDismiss: () -> Unit) {
    // Whitespace-only text counts as empty. Monospace at 11 sp keeps log columns lined up, and the
    // body is capped at 360 dp and scrolls within that height.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_log_dialog_title)) },
        text = {
            Text(
                text.ifBlank { stringResource(R.string.settings_log_dialog_empty) },
                fontFamily = FontFamily.Monospace,
                fontSize = 11.sp,
                modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())
            )
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.settings_log_dialog_close)) }
        }
    )
}
