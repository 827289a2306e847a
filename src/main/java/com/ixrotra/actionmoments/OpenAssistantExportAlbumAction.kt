package com.ixrotra.actionmoments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * Opens what the assistant last exported in a gallery app: the first exported clip, or the
 * pictures collection for a photo group, whose frames carry no URIs; without a gallery it says so.
 */
internal class OpenAssistantExportAlbumAction(
    private val activity: MainActivity,
    private val assistantLastExportedUris: MutableState<List<Uri>>
) : () -> Unit {
    override fun invoke() {
        // Only the first exported URI is opened; any others are not shown.
        val exported = assistantLastExportedUris.value.firstOrNull()
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(exported ?: MediaStore.Images.Media.EXTERNAL_CONTENT_URI, if (exported != null) "video/mp4" else "image/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // If no app handles the view intent for this type, a toast is shown instead of letting
            // the exception crash the app.
            Toast.makeText(activity, R.string.toast_open_album_unavailable, Toast.LENGTH_SHORT).show()
        }
    }
}
