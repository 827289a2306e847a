/*
 * Builds the in-app help as one vertically scrolling column over a light background. It starts
 * with a title, a subtitle and a close button, then shows an intro line and five titled cards in a
 * fixed order. The cards mix text-only entries with rows that show sample buttons. HelpSection
 * gives every card the same shape, border and title style. The two callbacks are only passed on:
 * onClose to the header's close button, and onOpenFullHelp to the content of the last card.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.R

/**
 * The in-app help: a header with a close button, then the sections getting started, workspace,
 * camera, questions and more help (which opens the full help site). onClose closes help only.
 */
@Composable
fun HelpScreen(
    onClose: () -> Unit,
    onOpenFullHelp: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The scroll is applied before the padding, so the padding scrolls along with the content
    // instead of staying fixed at the edges.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(BgLight)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The title column takes all the leftover width, which keeps the close button pinned to
        // the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.help_title), color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.help_subtitle), color = TextSecond, fontSize = 13.sp)
            }
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cd_close_help), tint = TextPrimary)
            }
        }
        Text(stringResource(R.string.help_intro), color = TextPrimary, fontSize = 14.sp, lineHeight = 20.sp)

        HelpSection(stringResource(R.string.help_section_start)) {
            HelpInfoRow(stringResource(R.string.help_step_pick_title), stringResource(R.string.help_step_pick_body))
            HelpInfoRow(stringResource(R.string.help_step_review_title), stringResource(R.string.help_step_review_body))
            HelpInfoRow(stringResource(R.string.help_step_export_title), stringResource(R.string.help_step_export_body))
            // The three tags are joined into one accent-colored line with a spaced middle dot
            // between them.
            Text(
                listOf(
                    stringResource(R.string.help_tag_local_video),
                    stringResource(R.string.help_tag_candidates_first),
                    stringResource(R.string.help_tag_export_selected)
                ).joinToString("  ·  "),
                color = AccentBlue,
                fontSize = 12.sp
            )
        }
        HelpSection(stringResource(R.string.help_section_workspace)) {
            HelpWorkspaceSection()
        }
        HelpSection(stringResource(R.string.help_section_camera)) {
            Text(stringResource(R.string.help_camera_intro), color = TextSecond, fontSize = 13.sp, lineHeight = 18.sp)
            // Each camera entry pairs a title and an explanation with a sample of the button it
            // describes.
            HelpWideActionRow(
                stringResource(R.string.help_camera_entry_title),
                stringResource(R.string.help_camera_entry_body)
            ) { HelpExternalSourcesButtonShowcase() }
            HelpWideActionRow(
                stringResource(R.string.help_camera_connectable_title),
                stringResource(R.string.help_camera_connectable_body)
            ) { HelpCameraReadyButtonShowcase() }
            HelpWideActionRow(
                stringResource(R.string.help_camera_remote_analyze_title),
                stringResource(R.string.help_camera_remote_analyze_body)
            ) { HelpRemoteAnalyzeButtonShowcase() }
            HelpWideActionRow(
                stringResource(R.string.help_camera_other_title),
                stringResource(R.string.help_camera_other_body)
            ) { HelpOtherCameraButtonShowcase() }
        }
        HelpSection(stringResource(R.string.help_section_faq)) {
            HelpInfoRow(stringResource(R.string.help_faq_analysis_question), stringResource(R.string.help_faq_analysis_answer))
            HelpInfoRow(stringResource(R.string.help_faq_near_miss_question), stringResource(R.string.help_faq_near_miss_answer))
            HelpInfoRow(stringResource(R.string.help_faq_local_missing_question), stringResource(R.string.help_faq_local_missing_answer))
            HelpInfoRow(stringResource(R.string.help_faq_usb_missing_question), stringResource(R.string.help_faq_usb_missing_answer))
            HelpInfoRow(stringResource(R.string.help_faq_camera_question), stringResource(R.string.help_faq_camera_answer))
            HelpInfoRow(stringResource(R.string.help_faq_upload_question), stringResource(R.string.help_faq_upload_answer))
        }
        // The last card's content is built by helpMoreSection, which gets onOpenFullHelp passed
        // in.
        HelpSection(stringResource(R.string.help_section_more), helpMoreSection(onOpenFullHelp))
    }
}

/**
 * One titled section of the help screen, drawn as a card.
 */
@Composable
private fun HelpSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // A section card has the dark background, a 1 dp edge and 14 dp rounded corners. Its content
    // follows the title at 10 dp spacing.
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BgDark, shape)
            .border(1.dp, CardEdge, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(title, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        content()
    }
}
