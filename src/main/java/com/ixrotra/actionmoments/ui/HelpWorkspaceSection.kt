/*
 * Builds the workspace part of the help screen as a ColumnScope extension, so each call adds a
 * child to the caller's Column in the order written. An intro paragraph comes first. Three grouped
 * cards follow, whose content lambdas run Content() on HelpPreviewActionRows,
 * HelpAnalysisActionRows and HelpNeutralTemplateShowcase. Two text-only info rows come next, and a
 * wide row that embeds HelpExportButtonShowcase ends the section.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.ixrotra.actionmoments.R

@Composable
internal fun ColumnScope.HelpWorkspaceSection() {
    // The explicit 18 sp lineHeight overrides the one in bodySmall, so theme typography changes
    // won't alter this paragraph's line spacing.
    Text(
        text = stringResource(R.string.help_workspace_intro),
        color = TextSecond,
        style = MaterialTheme.typography.bodySmall,
        lineHeight = 18.sp
    )

    // with makes each object the receiver, so Content() inside the card lambda resolves in that
    // object's scope.
    HelpGroupedActionCard(
        title = stringResource(R.string.help_workspace_preview_group_title),
        body = stringResource(R.string.help_workspace_preview_group_body),
        content = {
            with(HelpPreviewActionRows) { Content() }
        }
    )
    HelpGroupedActionCard(
        title = stringResource(R.string.help_workspace_analysis_group_title),
        body = stringResource(R.string.help_workspace_analysis_group_body),
        content = {
            with(HelpAnalysisActionRows) { Content() }
        }
    )
    HelpGroupedActionCard(
        title = stringResource(R.string.help_workspace_template_title),
        body = stringResource(R.string.help_workspace_template_body),
        content = {
            with(HelpNeutralTemplateShowcase) { Content() }
        }
    )

    HelpInfoRow(
        title = stringResource(R.string.help_workspace_candidates_title),
        body = stringResource(R.string.help_workspace_candidates_body)
    )
    HelpInfoRow(
        title = stringResource(R.string.help_workspace_near_miss_title),
        body = stringResource(R.string.help_workspace_near_miss_body)
    )
    // This is the only row here that embeds a button sample; it shows the disabled export button.
    HelpWideActionRow(
        title = stringResource(R.string.help_workspace_export_title),
        body = stringResource(R.string.help_workspace_export_body),
        content = {
            HelpExportButtonShowcase()
        }
    )
}
