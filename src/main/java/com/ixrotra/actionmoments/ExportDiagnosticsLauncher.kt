/*
 * Writes the diagnostic bundle to the given URI off the main thread and toasts the outcome. A null
 * URI does nothing.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import android.widget.Toast
import com.ixrotra.actionmoments.util.FileLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun onDiagnosticsUriPicked(
    scope: CoroutineScope,
    activity: MainActivity,
    uri: Uri?
) {
    if (uri == null) return
    scope.launch {
        // The file writing runs on Dispatchers.IO, and the toasts afterwards run in the scope's
        // own context.
        val result = withContext(Dispatchers.IO) {
            FileLog.exportDiagnosticBundle(uri)
        }
        result.onSuccess {
            Toast.makeText(activity, activity.getString(R.string.toast_export_diagnostics_success), Toast.LENGTH_SHORT).show()
        }
        // The failure toast stays up longer and shows the error message, or unknown when the error
        // has none.
        result.onFailure {
            Toast.makeText(
                activity,
                activity.getString(R.string.toast_export_diagnostics_failed, it.message ?: "unknown"),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
