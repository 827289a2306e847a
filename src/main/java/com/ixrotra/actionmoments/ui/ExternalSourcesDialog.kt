/*
 * Shows a dialog offering the two external sources, a USB drive and a Wi-Fi camera, each as a
 * full-width button with a subtitle below it. Picking one reports the option through onSelect.
 * Dismissing, by the button or by the dialog's own dismiss request, calls onDismiss.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.components.AmButton

/** The external button's dialog: a USB drive or a Wi-Fi camera. */
@Composable
internal fun ExternalSourcesDialog(
    onSelect: (ExternalSourceOption) -> Unit,
    onDismiss: () -> Unit
) {
    // The confirm slot is left empty because the two source buttons are the choices. Whether the
    // dialog goes away after a selection is up to the caller, who decides whether to compose it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.external_sources_dialog_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.external_sources_dialog_body), color = TextSecond)
                AmButton(
                    label = stringResource(R.string.external_source_usb_title),
                    onClick = { onSelect(ExternalSourceOption.USB_OTG) },
                    fullWidth = true
                )
                Text(stringResource(R.string.external_source_usb_subtitle), color = TextSecond)
                AmButton(
                    label = stringResource(R.string.external_source_camera_title),
                    onClick = { onSelect(ExternalSourceOption.CAMERA_DIRECT) },
                    fullWidth = true
                )
                Text(stringResource(R.string.external_source_camera_subtitle), color = TextSecond)
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.external_sources_dialog_dismiss)) }
        }
    )
}
