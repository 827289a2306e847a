/*
 * Permission callback that forwards the requested permission names to an activity result launcher;
 * any results go to the launcher's own callback.
 */
package com.ixrotra.actionmoments

import androidx.activity.compose.ManagedActivityResultLauncher

internal class WifiPermissionRequester(
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) : (Array<String>) -> Unit {
    override fun invoke(perms: Array<String>) {
        launcher.launch(perms)
    }
}
