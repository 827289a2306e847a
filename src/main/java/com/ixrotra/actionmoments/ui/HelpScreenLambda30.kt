package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixrotra.actionmoments.R

/**
 * Six preview action rows, all with the same 44.dp slot height so their showcase slots line up in
 * one column.
 */
internal object HelpScreenLambda30 {
    @Composable
    fun ColumnScope.Content() {
        // Each row pairs a title and body string with a ComposableSingletons lambda; the lambda
        // index must match the action named by the strings.
        HelpActionShowcaseRow(
            title = stringResource(R.string.help_workspace_preview_play_title),
            body = stringResource(R.string.help_workspace_preview_play_body),
            slotHeight = 44.dp,
            content = ComposableSingletons.HelpScreenKt.lambda_3,
        )
        // Row order here sets the order the help screen lists the preview actions: play, loop,
        // denoise, sound, panorama sensor, panorama reset.
        HelpActionShowcaseRow(
            title = stringResource(R.string.help_workspace_preview_loop_title),
            body = stringResource(R.string.help_workspace_preview_loop_body),
            slotHeight = 44.dp,
            content = ComposableSingletons.HelpScreenKt.lambda_4,
        )
        HelpActionShowcaseRow(
            title = stringResource(R.string.help_workspace_preview_denoise_title),
            body = stringResource(R.string.help_workspace_preview_denoise_body),
            slotHeight = 44.dp,
            content = ComposableSingletons.HelpScreenKt.lambda_5,
        )
        HelpActionShowcaseRow(
            title = stringResource(R.string.help_workspace_preview_sound_title),
            body = stringResource(R.string.help_workspace_preview_sound_body),
            slotHeight = 44.dp,
            content = ComposableSingletons.HelpScreenKt.lambda_6,
        )
        // The two panorama rows sit last and use lambda_7 and lambda_8 in that order, matching
        // sensor then reset.
        HelpActionShowcaseRow(
            title = stringResource(R.string.help_workspace_preview_panorama_sensor_title),
            body = stringResource(R.string.help_workspace_preview_panorama_sensor_body),
            slotHeight = 44.dp,
            content = ComposableSingletons.HelpScreenKt.lambda_7,
        )
        HelpActionShowcaseRow(
            title = stringResource(R.string.help_workspace_preview_panorama_reset_title),
            body = stringResource(R.string.help_workspace_preview_panorama_reset_body),
            slotHeight = 44.dp,
            content = ComposableSingletons.HelpScreenKt.lambda_8,
        )
    }
}
