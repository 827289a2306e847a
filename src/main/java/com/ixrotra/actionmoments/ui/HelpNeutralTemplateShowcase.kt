/*
 * Previews the neutral template as a chip through HelpTemplateChipShowcase with isStrong = false;
 * like the other showcases, it is a ColumnScope extension and must run inside a Column.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ixrotra.actionmoments.R

internal object HelpNeutralTemplateShowcase {
    @Composable
    fun ColumnScope.Content() {
        HelpTemplateChipShowcase(
            label = stringResource(R.string.template_neutral),
            isStrong = false,
        )
    }
}
