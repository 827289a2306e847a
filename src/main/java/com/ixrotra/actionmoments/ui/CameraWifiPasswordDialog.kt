/*
 * Shows a full-window dimmed overlay with a card asking again for the camera hotspot's password.
 * The card shows the prompt's message, the SSID, a masked field and help text. Its state is keyed
 * on the prompt object, so each new prompt starts from its own initial password and with the
 * password masked. There are three ways out: confirming passes the typed password, cancelling
 * (also reached with system back) calls onCancel, and the manual button calls onUseSystemWifi. The
 * dialog closes nothing by itself; each choice is only reported to the caller.
 */
package com.ixrotra.actionmoments.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.camera.RemoteCameraPasswordPromptState

/**
 * Asks for the camera hotspot's Wi-Fi password after the session could not join it with the
 * password it had; "manual" leaves the joining to the system Wi-Fi settings.
 */
@Composable
fun CameraWifiPasswordDialog(
    prompt: RemoteCameraPasswordPromptState,
    onConfirm: (String) -> Unit,
    onCancel: () -> Unit,
    onUseSystemWifi: () -> Unit,
) {
    // A new prompt (another SSID or message) starts from its own initial password.
    var password by remember(prompt) { mutableStateOf(prompt.initialPassword) }
    // Keyed on the prompt like the password, so a new prompt always starts masked.
    var showPassword by remember(prompt) { mutableStateOf(false) }
    // System back acts exactly like the Cancel button.
    BackHandler(onBack = onCancel)
    // Drawn over the camera dialog in the same window, dimming it.
    Box(modifier = Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
        Surface(modifier = Modifier.fillMaxWidth().padding(24.dp), shape = RoundedCornerShape(16.dp), color = BgLight) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.camera_pwd_title), color = TextPrimary, fontWeight = FontWeight.SemiBold)
                Text(prompt.message, color = TextPrimary)
                Text(prompt.ssid, color = TextSecond)
                // The masking changes only how the text is drawn; the password keeps the
                // characters exactly as typed.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(stringResource(R.string.camera_pwd_label)) },
                    singleLine = true,
                    visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                TextButton(onClick = { showPassword = !showPassword }) {
                    Text(stringResource(if (showPassword) R.string.camera_pwd_hide else R.string.camera_pwd_show))
                }
                // A prompt without help text of its own falls back to the generic help string.
                Text(prompt.helpText ?: stringResource(R.string.camera_pwd_help), color = TextSecond)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onUseSystemWifi) { Text(stringResource(R.string.camera_pwd_manual)) }
                    TextButton(onClick = onCancel) { Text(stringResource(R.string.camera_pwd_cancel)) }
                    // Confirm is disabled for an empty or whitespace-only password. The password
                    // is passed on untrimmed, so surrounding spaces reach onConfirm.
                    TextButton(onClick = { onConfirm(password) }, enabled = password.isNotBlank()) {
                        Text(stringResource(R.string.camera_pwd_confirm))
                    }
                }
            }
        }
    }
}
