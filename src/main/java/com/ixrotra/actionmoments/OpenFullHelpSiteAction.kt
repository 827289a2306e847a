/*
 * Opens the help site through an ACTION_VIEW intent, and if starting the activity throws, it shows
 * a short failure toast instead.
 */
package com.ixrotra.actionmoments

import android.content.Intent
import android.net.Uri
import android.widget.Toast

internal class OpenFullHelpSiteAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        // startActivity throws ActivityNotFoundException when no app handles the intent;
        // runCatching turns any throw into a false flag.
        val opened = runCatching {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://help.example/support")
                )
            )
        }.isSuccess
        if (!opened) {
            Toast.makeText(activity, activity.getString(R.string.toast_open_help_failed), Toast.LENGTH_SHORT).show()
        }
    }
}
