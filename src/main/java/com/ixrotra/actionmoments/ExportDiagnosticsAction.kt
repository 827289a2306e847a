/*
 * No-argument callback passing the String-to-nullable-Uri export launcher to
 * exportDiagnosticsBundle; the chosen Uri arrives through that launcher's result.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class ExportDiagnosticsAction(
    private val exportDiagnosticsLauncher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        exportDiagnosticsBundle(exportDiagnosticsLauncher)
    }
}
