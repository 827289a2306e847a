/*
 * Previews the fast plus depth option through HelpDepthOptionShowcase, passing hasToolTip = false,
 * and must be called inside a ColumnScope.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ixrotra.actionmoments.R

internal object HelpFastPlusDepthShowcase {
    @Composable
    fun ColumnScope.Content() {
        HelpDepthOptionShowcase(stringResource(R.string.analysis_depth_fast_plus), hasToolTip = false)
    }
}
