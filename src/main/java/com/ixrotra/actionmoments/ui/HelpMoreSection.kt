package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.R

/**
 * Returns the section body as a ColumnScope lambda so the caller places it inside its own column
 * layout.
 */
@Composable
private fun helpMoreSection(onOpenFullHelp: () -> Unit): @Composable ColumnScope.() -> Unit = {
    Text(
        stringResource(R.string.help_more_body),
        color = textSecond,
        lineHeight = 18.sp,
        style = MaterialTheme.typography.bodySmall
    )
    HelpActionButton(
        onOpenFullHelp,
        true,
        helpActionContent
    )
}
