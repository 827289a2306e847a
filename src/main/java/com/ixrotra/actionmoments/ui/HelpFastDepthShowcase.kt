/*
 * Draws the fast analysis-depth option as a selected entry through HelpDepthOptionShowcase. As a
 * ColumnScope extension, it can only be called inside a Column.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.ixrotra.actionmoments.R

@Composable
internal fun ColumnScope.HelpFastDepthShowcase() {
    HelpDepthOptionShowcase(
        title = stringResource(R.string.analysis_depth_fast),
        selected = true
    )
}
