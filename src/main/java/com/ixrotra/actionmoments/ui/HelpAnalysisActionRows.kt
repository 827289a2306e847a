/*
 * Builds the analysis part of the help content as five showcase rows, each pairing a localized
 * title and body with a live preview of the matching control in a 72.dp slot. Content is a
 * ColumnScope extension, so a caller must invoke it from inside a Column.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixrotra.actionmoments.R

internal object HelpAnalysisActionRows {
    /**
     * The showcase objects declare Content as a ColumnScope extension member, so with(object)
     * supplies the object receiver and the row's content lambda must supply the ColumnScope
     * receiver; HelpFastDepthShowcase is instead called directly as a function.
     */
    @Composable
    fun ColumnScope.Content() {
        // The showcases map in order to fast, fast plus, analyze, stop and done; reordering rows
        // needs the showcases moved along with them.
        HelpActionShowcaseRow(
            title = stringResource(R.string.analysis_depth_fast),
            body = stringResource(R.string.help_workspace_depth_fast_body),
            slotHeight = 72.dp,
            content = { HelpFastDepthShowcase() },
        )
        // The title reuses the analysis_depth_fast_plus label, the same string HelpFastPlusDepthShowcase
        // shows.
        HelpActionShowcaseRow(
            title = stringResource(R.string.analysis_depth_fast_plus),
            body = stringResource(R.string.help_workspace_depth_fast_plus_body),
            slotHeight = 72.dp,
            content = { with(HelpFastPlusDepthShowcase) { Content() } },
        )
        HelpActionShowcaseRow(
            title = stringResource(R.string.help_workspace_analysis_analyze_title),
            body = stringResource(R.string.help_workspace_analysis_analyze_body),
            slotHeight = 72.dp,
            content = { with(HelpAnalyzeKeyShowcase) { Content() } },
        )
        HelpActionShowcaseRow(
            title = stringResource(R.string.help_workspace_analysis_stop_title),
            body = stringResource(R.string.help_workspace_analysis_stop_body),
            slotHeight = 72.dp,
            content = { with(HelpStopKeyShowcase) { Content() } },
        )
        // Done is the final row; its showcase and HelpAnalyzeKeyShowcase differ only in the label
        // string.
        HelpActionShowcaseRow(
            title = stringResource(R.string.help_workspace_analysis_done_title),
            body = stringResource(R.string.help_workspace_analysis_done_body),
            slotHeight = 72.dp,
            content = { with(HelpDoneKeyShowcase) { Content() } },
        )
    }
}
