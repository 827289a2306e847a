/*
 * Forwards each message to the activity's throttled toast, passing the same map of last-shown
 * times keyed by string on every call.
 */
package com.ixrotra.actionmoments

internal class RemoteCameraThrottledToastAction(
    private val activity: MainActivity,
    private val recentToastAtMs: MutableMap<String, Long>
) : (String) -> Unit {
    override fun invoke(message: String) {
        activity.showThrottledToast(
            recentToastAtMs = recentToastAtMs,
            message = message
        )
    }
}
