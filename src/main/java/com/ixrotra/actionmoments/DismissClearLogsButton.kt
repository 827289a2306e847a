/*
 * A dismiss button for the clear-logs dialog that only sets the dialog flag to false and clears
 * nothing.
 */
package com.ixrotra.actionmoments

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun DismissClearLogsButton(
    showClearUploadedLogsDialog: MutableState<Boolean>
) {
    // Shares setShowClearUploadedLogsDialog with ClearLogsButton, so both buttons close the dialog
    // the same way.
    TextButton(
        onClick = {
            setShowClearUploadedLogsDialog(showClearUploadedLogsDialog, false)
        }
    ) { Text(stringResource(R.string.action_dismiss)) }
}
