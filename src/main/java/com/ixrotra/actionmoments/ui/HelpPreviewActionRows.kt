/*
 * Builds the preview part of the help content as six rows, each a localized title and body beside
 * a Material icon for one preview control. Every icon is tinted TextPrimary and has a non-null
 * content description, so accessibility services announce it rather than skip it. The rows use a
 * 44.dp slot, shorter than the 72.dp slot of the analysis rows.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixrotra.actionmoments.R

internal object HelpPreviewActionRows {
    /**
     * Rows appear top to bottom in call order within the Column that supplies this scope, so
     * moving a call moves its row on the help screen.
     */
    @Composable
    fun ColumnScope.Content() {
        // Each row pairs a title and body string with the icon of the action named by the strings.
        HelpActionShowcaseRow(
            title = stringResource(R.string.help_workspace_preview_play_title),
            body = stringResource(R.string.help_workspace_preview_play_body),
            slotHeight = 44.dp,
            content = { Icon(Icons.Filled.PlayArrow, stringResource(R.string.cd_play_full), tint = TextPrimary) },
        )
        HelpActionShowcaseRow(
            title = stringResource(R.string.help_workspace_preview_loop_title),
            body = stringResource(R.string.help_workspace_preview_loop_body),
            slotHeight = 44.dp,
            content = { Icon(Icons.Filled.Repeat, stringResource(R.string.cd_loop_on), tint = TextPrimary) },
        )
        // Denoise uses an Outlined icon, as does the sound row, while play, loop and both panorama
        // rows use Filled icons.
        HelpActionShowcaseRow(
            title = stringResource(R.string.help_workspace_preview_denoise_title),
            body = stringResource(R.string.help_workspace_preview_denoise_body),
            slotHeight = 44.dp,
            content = { Icon(Icons.Outlined.GraphicEq, stringResource(R.string.cd_basic_denoise_on), tint = TextPrimary) },
        )
        // VolumeUp comes from the AutoMirrored set, so it flips horizontally in right-to-left
        // layouts; the other five icons are not mirrored.
        HelpActionShowcaseRow(
            title = stringResource(R.string.help_workspace_preview_sound_title),
            body = stringResource(R.string.help_workspace_preview_sound_body),
            slotHeight = 44.dp,
            content = { Icon(Icons.AutoMirrored.Outlined.VolumeUp, stringResource(R.string.cd_unmuted), tint = TextPrimary) },
        )
        // The two panorama rows sit last, sensor then reset.
        HelpActionShowcaseRow(
            title = stringResource(R.string.help_workspace_preview_panorama_sensor_title),
            body = stringResource(R.string.help_workspace_preview_panorama_sensor_body),
            slotHeight = 44.dp,
            content = { Icon(Icons.Filled.ScreenRotation, stringResource(R.string.cd_panorama_sensor_on), tint = TextPrimary) },
        )
        HelpActionShowcaseRow(
            title = stringResource(R.string.help_workspace_preview_panorama_reset_title),
            body = stringResource(R.string.help_workspace_preview_panorama_reset_body),
            slotHeight = 44.dp,
            content = { Icon(Icons.Filled.CenterFocusStrong, stringResource(R.string.cd_panorama_reset_view), tint = TextPrimary) },
        )
    }
}
