package com.ixrotra.actionmoments

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import com.ixrotra.actionmoments.util.FileLog

/** Asks the user where to save the diagnostics ZIP, suggesting FileLog's bundle name. */
internal fun exportDiagnosticsBundle(launcher: ManagedActivityResultLauncher<String, Uri?>) {
    // Only the suggested file name goes in; the location the user picks comes back through the
    // launcher's own result callback.
    launcher.launch(FileLog.suggestDiagnosticBundleFileName())
}
