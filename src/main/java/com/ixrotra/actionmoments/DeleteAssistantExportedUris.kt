/*
 * Deletes each distinct URI in the list through the activity's content resolver and returns
 * nothing.
 */
package com.ixrotra.actionmoments

import android.net.Uri

internal fun deleteAssistantExportedUris(
    uris: List<Uri>,
    activity: MainActivity
) {
    // Failures for individual URIs are ignored.
    uris.distinct().forEach { uri ->
        runCatching {
            activity.contentResolver.delete(uri, null, null)
        }
    }
}
