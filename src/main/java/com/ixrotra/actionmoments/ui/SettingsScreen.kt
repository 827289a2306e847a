/*
 * Renders every setting from its parameters and reports each change through the matching callback
 * without updating anything itself. A row therefore changes only once the caller passes the new
 * value back. The only state it owns is the confirmation flag for clearing generated clips. The
 * clear button sets that flag, and only the dialog's confirm button calls onClearGeneratedClips.
 * Sections stack in one scrolling column built from the private section, switch, choice, value and
 * button helpers at the end, and every byte count passes through sizeLabel.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.BuildConfig
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.billing.PremiumUnlockUiState
import com.ixrotra.actionmoments.formatFileSize
import com.ixrotra.actionmoments.formatMs
import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.processing.CandidateShortClipOption
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore.Companion.LimitPreset
import com.ixrotra.actionmoments.util.AppLanguageManager
import com.ixrotra.actionmoments.util.ExportWatermarkPreset

/**
 * The settings page: layout, unlock status, analysis cache, clip length, export watermark,
 * generated clips, language (when the build offers it), logs and diagnostics, the experience plan,
 * help and the version. It only shows the values it is given and reports the user's choices.
 * A null onUploadDiagnostics hides the upload entry.
 */
@Composable
fun SettingsScreen(
    appVersionName: String,
    allowLayoutFollowDeviceRotation: Boolean,
    onAllowLayoutFollowDeviceRotationChanged: (Boolean) -> Unit,
    forceSquareLayout: Boolean,
    onForceSquareLayoutChanged: (Boolean) -> Unit,
    showExperiencePlanSection: Boolean,
    showCreditsSection: Boolean,
    premiumUnlockState: PremiumUnlockUiState,
    onPurchasePremium: () -> Unit,
    onRestorePurchases: () -> Unit,
    experiencePlanEnabled: Boolean,
    onExperiencePlanEnabledChanged: (Boolean) -> Unit,
    incidentUploadAllowed: Boolean,
    onIncidentUploadAllowedChanged: (Boolean) -> Unit,
    diagnosticsUploadEnabled: Boolean,
    diagnosticsUploadInFlight: Boolean,
    diagnosticsUploadSummary: String?,
    onUploadDiagnostics: (() -> Unit)?,
    analysisCacheLimitPreset: LimitPreset,
    analysisCacheLimitOptions: List<LimitPreset>,
    candidateShortClipOption: CandidateShortClipOption,
    candidateShortClipOptions: List<CandidateShortClipOption>,
    exportWatermarkEnabled: Boolean,
    exportWatermarkPresetOptions: List<ExportWatermarkPreset>,
    exportWatermarkPreset: ExportWatermarkPreset,
    generatedClipSummary: GeneratedClipSummary,
    clearingGeneratedClips: Boolean,
    halfAvailableApproxBytes: Long,
    analysisCacheUsageBytes: Long,
    diagnosticUsageBytes: Long,
    currentLanguageChoice: AppLanguageManager.Choice?,
    isFollowSystemLanguageAvailable: Boolean,
    onAnalysisCacheLimitChanged: (LimitPreset) -> Unit,
    onCandidateShortClipOptionChanged: (CandidateShortClipOption) -> Unit,
    onExportWatermarkEnabledChanged: (Boolean) -> Unit,
    onExportWatermarkPresetChanged: (ExportWatermarkPreset) -> Unit,
    onClearGeneratedClips: () -> Unit,
    onLanguageChoiceChanged: (AppLanguageManager.Choice) -> Unit,
    onViewLogs: () -> Unit,
    onExportDiagnostics: () -> Unit,
    onClearUploadedLogs: () -> Unit,
    onClearLogsAndCache: () -> Unit,
    onShowHelp: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Kept across recompositions but lost when the screen leaves composition. While true, the
    // confirmation dialog after the column is shown.
    var confirmClearGeneratedClips by remember { mutableStateOf(false) }
    // Padding placed after verticalScroll insets the content inside the scroll, so the 16 dp
    // scrolls along with the sections.
    Column(
        modifier = modifier
            .background(BgLight)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The title block takes the free width, which keeps the close button at the end of the
        // row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.settings_title), color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.settings_subtitle), color = TextSecond, fontSize = 13.sp)
            }
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cd_close_settings), tint = TextPrimary)
            }
        }

        // The two layout switches are independent here; neither disables or hides the other.
        SettingsSection(stringResource(R.string.settings_section_layout)) {
            SettingsSwitchRow(
                stringResource(R.string.settings_layout_force_square_title),
                stringResource(R.string.settings_layout_force_square_summary),
                forceSquareLayout,
                onForceSquareLayoutChanged
            )
            SettingsSwitchRow(
                stringResource(R.string.settings_layout_follow_rotation_title),
                stringResource(R.string.settings_layout_follow_rotation_summary),
                allowLayoutFollowDeviceRotation,
                onAllowLayoutFollowDeviceRotationChanged
            )
        }

        SettingsSection(stringResource(R.string.settings_section_unlock)) {
            // The first true flag wins. Loading overrides everything, and complimentary access is
            // checked before plain unlocked, so a state with both flags reads as complimentary.
            val status = when {
                premiumUnlockState.isLoading -> R.string.settings_unlock_status_loading
                premiumUnlockState.isComplimentaryAccess -> R.string.settings_unlock_status_complimentary
                premiumUnlockState.isUnlocked -> R.string.settings_unlock_status_active
                else -> R.string.settings_unlock_status_locked
            }
            SettingsValueRow(stringResource(R.string.settings_unlock_status_title), stringResource(status))
            // Unlike the status line, the intro has no loading case, so while loading it picks its
            // text from the other two flags.
            Text(
                stringResource(
                    when {
                        premiumUnlockState.isComplimentaryAccess -> R.string.settings_unlock_intro_complimentary
                        premiumUnlockState.isUnlocked -> R.string.settings_unlock_summary_active
                        else -> R.string.settings_unlock_intro
                    }
                ),
                color = TextSecond,
                fontSize = 13.sp
            )
            // The feature list shows in every unlock state.
            listOf(
                R.string.settings_unlock_feature_remote_camera,
                R.string.settings_unlock_feature_panorama,
                R.string.settings_unlock_feature_private_format
            ).forEach { Text("• " + stringResource(it), color = TextPrimary, fontSize = 13.sp) }
            // Purchase and restore are offered only while locked; an owned unlock shows its label.
            if (premiumUnlockState.isUnlocked) {
                // Complimentary access counts as unlocked here, so it gets neither the purchase
                // actions nor the owned label.
                if (!premiumUnlockState.isComplimentaryAccess) {
                    // Disabled with an empty handler; it only shows that the unlock is owned.
                    SettingsActionButton(stringResource(R.string.settings_unlock_action_owned), enabled = false) {}
                }
            } else {
                // Without a formatted price there is no price row, and the purchase button falls
                // back to its plain label.
                premiumUnlockState.formattedPrice?.let {
                    SettingsValueRow(stringResource(R.string.settings_unlock_price_title), it)
                }
                // canPurchase and canRestore gate the two buttons separately, so restore can stay
                // available while purchase is not.
                SettingsActionButton(
                    premiumUnlockState.formattedPrice
                        ?.let { stringResource(R.string.settings_unlock_action_purchase_price, it) }
                        ?: stringResource(R.string.settings_unlock_action_purchase),
                    enabled = premiumUnlockState.canPurchase,
                    onClick = onPurchasePremium
                )
                SettingsActionButton(
                    stringResource(R.string.settings_unlock_action_restore),
                    enabled = premiumUnlockState.canRestore,
                    onClick = onRestorePurchases
                )
            }
        }

        SettingsSection(stringResource(R.string.settings_section_cache)) {
            Text(stringResource(R.string.settings_cache_limit_title), color = TextPrimary, fontSize = 14.sp)
            Text(stringResource(R.string.settings_cache_limit_note), color = TextSecond, fontSize = 12.sp)
            // Only presets in analysisCacheLimitOptions get chips; a selected preset missing from
            // that list leaves no chip highlighted.
            SettingsChoiceRow(
                options = analysisCacheLimitOptions,
                selected = analysisCacheLimitPreset,
                label = { preset ->
                    when (preset) {
                        // This when has no else branch, so adding a LimitPreset requires a label
                        // here before the code compiles. The same holds for the clip length,
                        // watermark and language choices below.
                        LimitPreset.GB_4 -> stringResource(R.string.settings_cache_limit_4gb)
                        LimitPreset.GB_16 -> stringResource(R.string.settings_cache_limit_16gb)
                        // The half-available chip appends the approximate size in brackets, and a
                        // zero size shows as "0 B".
                        LimitPreset.HALF_AVAILABLE -> stringResource(R.string.settings_cache_limit_half_available) +
                            " (" + sizeLabel(halfAvailableApproxBytes) + ")"
                    }
                },
                onSelect = onAnalysisCacheLimitChanged
            )
            SettingsValueRow(stringResource(R.string.settings_cache_usage_title), sizeLabel(analysisCacheUsageBytes))
            // Tapping clears through onClearLogsAndCache; this section shows no progress or
            // confirmation for it.
            SettingsActionButton(stringResource(R.string.settings_clear_cache), onClick = onClearLogsAndCache)
        }

        SettingsSection(stringResource(R.string.settings_section_analysis)) {
            Text(stringResource(R.string.settings_candidate_short_clip_title), color = TextPrimary, fontSize = 14.sp)
            Text(stringResource(R.string.settings_candidate_short_clip_note), color = TextSecond, fontSize = 12.sp)
            // The chip labels are fixed strings per option, so only the options passed in are
            // offered.
            SettingsChoiceRow(
                options = candidateShortClipOptions,
                selected = candidateShortClipOption,
                label = { option ->
                    when (option) {
                        CandidateShortClipOption.SECONDS_3 -> stringResource(R.string.settings_candidate_short_clip_3s)
                        CandidateShortClipOption.SECONDS_5 -> stringResource(R.string.settings_candidate_short_clip_5s)
                        CandidateShortClipOption.SECONDS_8 -> stringResource(R.string.settings_candidate_short_clip_8s)
                    }
                },
                onSelect = onCandidateShortClipOptionChanged
            )
        }

        SettingsSection(stringResource(R.string.settings_section_export)) {
            SettingsSwitchRow(
                stringResource(R.string.settings_export_watermark_title),
                stringResource(R.string.settings_export_watermark_summary),
                exportWatermarkEnabled,
                onExportWatermarkEnabledChanged
            )
            // Style choices appear only while the watermark is on. Turning it off hides them but
            // leaves exportWatermarkPreset up to the caller.
            if (exportWatermarkEnabled) {
                Text(stringResource(R.string.settings_export_watermark_style_note), color = TextSecond, fontSize = 12.sp)
                SettingsChoiceRow(
                    options = exportWatermarkPresetOptions,
                    selected = exportWatermarkPreset,
                    label = { preset ->
                        when (preset) {
                            ExportWatermarkPreset.BOTTOM_LEFT_INLINE -> stringResource(R.string.settings_export_watermark_style_bottom_left)
                            ExportWatermarkPreset.BOTTOM_CENTER_STACKED -> stringResource(R.string.settings_export_watermark_style_bottom_center)
                            ExportWatermarkPreset.BOTTOM_RIGHT_INLINE -> stringResource(R.string.settings_export_watermark_style_bottom_right)
                        }
                    },
                    onSelect = onExportWatermarkPresetChanged
                )
            } else {
                Text(stringResource(R.string.settings_export_watermark_disabled), color = TextSecond, fontSize = 12.sp)
            }
            Text(stringResource(R.string.settings_generated_clips_title), color = TextPrimary, fontSize = 14.sp)
            Text(stringResource(R.string.settings_generated_clips_summary), color = TextSecond, fontSize = 12.sp)
            // The count, total duration and storage all come from generatedClipSummary, and zero
            // storage reads "0 B".
            SettingsValueRow(stringResource(R.string.settings_generated_clips_count_title), generatedClipSummary.clipCount.toString())
            SettingsValueRow(stringResource(R.string.settings_generated_clips_duration_title), formatMs(generatedClipSummary.totalDurationMs))
            SettingsValueRow(stringResource(R.string.settings_generated_clips_storage_title), sizeLabel(generatedClipSummary.totalSizeBytes))
            // Disabled while clearing and when there are no clips, and the label switches to the
            // clearing text meanwhile. A tap only opens the confirmation dialog below.
            SettingsActionButton(
                stringResource(
                    if (clearingGeneratedClips) R.string.settings_generated_clips_clearing else R.string.settings_generated_clips_clear_action
                ),
                enabled = !clearingGeneratedClips && generatedClipSummary.clipCount > 0
            ) { confirmClearGeneratedClips = true }
        }

        // A build-time constant, so builds without the flag never show the language section.
        if (BuildConfig.ENABLE_LANGUAGE_TOGGLE) {
            SettingsSection(stringResource(R.string.settings_section_language)) {
                // With no explicit choice and follow-system available, a note says the system
                // language is used. No chip is highlighted then, because no entry equals null.
                if (isFollowSystemLanguageAvailable && currentLanguageChoice == null) {
                    Text(stringResource(R.string.settings_language_system), color = TextSecond, fontSize = 12.sp)
                }
                // Offers every Choice entry rather than a list passed in by the caller.
                SettingsChoiceRow(
                    options = AppLanguageManager.Choice.entries,
                    selected = currentLanguageChoice,
                    label = { choice ->
                        when (choice) {
                            AppLanguageManager.Choice.ZH_CN -> stringResource(R.string.settings_language_zh_cn)
                            AppLanguageManager.Choice.EN -> stringResource(R.string.settings_language_en)
                        }
                    },
                    onSelect = onLanguageChoiceChanged
                )
            }
        }

        if (showExperiencePlanSection) {
            SettingsSection(stringResource(R.string.settings_section_experience)) {
                SettingsSwitchRow(
                    stringResource(R.string.settings_experience_plan_title),
                    stringResource(R.string.settings_experience_plan_summary),
                    experiencePlanEnabled,
                    onExperiencePlanEnabledChanged
                )
                // Incident upload stays greyed out unless the experience plan is on, but it still
                // shows its stored value.
                SettingsSwitchRow(
                    stringResource(R.string.settings_incident_upload_title),
                    stringResource(R.string.settings_incident_upload_summary),
                    incidentUploadAllowed,
                    onIncidentUploadAllowedChanged,
                    enabled = experiencePlanEnabled
                )
            }
        }

        // The section heading and its usage row use the same string.
        SettingsSection(stringResource(R.string.settings_log_usage_title)) {
            SettingsValueRow(stringResource(R.string.settings_log_usage_title), sizeLabel(diagnosticUsageBytes))
            SettingsActionButton(stringResource(R.string.settings_view_logs), onClick = onViewLogs)
            SettingsActionButton(stringResource(R.string.settings_clear_logs), onClick = onClearUploadedLogs)
            SettingsActionButton(stringResource(R.string.settings_export_diagnostics), onClick = onExportDiagnostics)
            // A null callback hides both the button and the last-upload row. Otherwise the label
            // follows diagnosticsUploadInFlight, and the button is enabled only when uploads are
            // enabled and none is running.
            if (onUploadDiagnostics != null) {
                SettingsActionButton(
                    stringResource(if (diagnosticsUploadInFlight) R.string.settings_uploading_diagnostics else R.string.settings_upload_diagnostics),
                    enabled = diagnosticsUploadEnabled && !diagnosticsUploadInFlight,
                    onClick = onUploadDiagnostics
                )
                // The last-upload row appears only when a summary is given.
                diagnosticsUploadSummary?.let { SettingsValueRow(stringResource(R.string.settings_last_upload_title), it) }
            }
        }

        SettingsSection(stringResource(R.string.settings_section_help)) {
            Text(stringResource(R.string.settings_help_summary), color = TextSecond, fontSize = 12.sp)
            SettingsActionButton(stringResource(R.string.settings_help_open), onClick = onShowHelp)
        }

        // Only the about heading is drawn here; the version row below shows whether or not it
        // appears.
        if (showCreditsSection) {
            Text(stringResource(R.string.settings_section_about), color = AccentBlue, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        // The version is always the last row.
        SettingsValueRow(stringResource(R.string.settings_version_title), appVersionName)
    }

    // Confirm clears the flag before calling onClearGeneratedClips, so the dialog closes whatever
    // the callback does. Dismiss and taps outside only close it.
    if (confirmClearGeneratedClips) {
        AlertDialog(
            onDismissRequest = { confirmClearGeneratedClips = false },
            title = { Text(stringResource(R.string.settings_generated_clips_confirm_title)) },
            text = { Text(stringResource(R.string.settings_generated_clips_confirm_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmClearGeneratedClips = false
                    onClearGeneratedClips()
                }) { Text(stringResource(R.string.settings_generated_clips_confirm_action)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClearGeneratedClips = false }) { Text(stringResource(R.string.action_dismiss)) }
            }
        )
    }
}

/** Byte counts as the settings show them; formatFileSize leaves zero blank. */
private fun sizeLabel(bytes: Long): String = formatFileSize(bytes).ifEmpty { "0 B" }

/**
 * An accent-coloured header over its content, 6 dp apart. The content runs in the column's scope,
 * so it can use weight and alignment.
 */
@Composable
private fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = AccentBlue, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * The whole row is the toggle, with the Switch role for accessibility. The Switch gets a null
 * handler, so it only displays the value and taps on it reach the row. enabled greys out both.
 */
@Composable
private fun SettingsSwitchRow(
    title: String,
    summary: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = TextPrimary, fontSize = 14.sp)
            Text(summary, color = TextSecond, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/**
 * Chips wrap onto new lines when they do not fit. A chip is selected when its option equals
 * selected, so a null or absent value highlights none, and tapping the already selected chip calls
 * onSelect again.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> SettingsChoiceRow(
    options: List<T>,
    selected: T?,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}

/**
 * The label takes the remaining width, which pushes the value to the end of the row.
 */
@Composable
private fun SettingsValueRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = TextSecond, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = TextPrimary, fontSize = 13.sp)
    }
}

/**
 * Every action button spans the full width, so stacked actions line up.
 */
@Composable
private fun SettingsActionButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text(text) }
}
