/*
 * Shows each received message as a short toast on the given activity.
 */
package com.ixrotra.actionmoments

import android.widget.Toast

internal class RemoteCameraToastAction(
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
