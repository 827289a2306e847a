/*
 * Returns a column-scoped composable block that shows a help paragraph in the secondary text color
 * and then a help action button. The button has an external-link icon and a bold label, and
 * tapping it calls the supplied onOpenFullHelp callback.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.R

@Composable
internal fun helpMoreSection(onOpenFullHelp: () -> Unit): @Composable ColumnScope.() -> Unit = {
    Text(
        stringResource(R.string.help_more_body),
        color = TextSecond,
        lineHeight = 18.sp,
        style = MaterialTheme.typography.bodySmall
    )
    HelpActionButton(
        onOpenFullHelp,
        true
    ) {
        // The icon has no content description, so screen readers rely on the bold text label
        // beside it.
        Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, modifier = Modifier.size(16.dp))
        Text(stringResource(R.string.help_open_support), fontWeight = FontWeight.SemiBold)
    }
}
