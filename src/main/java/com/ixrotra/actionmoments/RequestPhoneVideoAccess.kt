package com.ixrotra.actionmoments

import androidx.activity.compose.ManagedActivityResultLauncher
import com.ixrotra.actionmoments.media.requiredPhoneVideoPermissions

/** Asks for the permissions that reading the phone's videos needs. */
internal fun requestPhoneVideoAccess(launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    // The granted-or-denied map arrives in the launcher's callback, not here.
    launcher.launch(requiredPhoneVideoPermissions())
}
