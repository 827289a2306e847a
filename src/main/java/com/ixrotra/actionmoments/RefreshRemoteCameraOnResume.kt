package com.ixrotra.actionmoments

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.ixrotra.actionmoments.camera.RemoteCameraSession

/**
 * Suspends for as long as the RESUMED loop runs, so callers launch it from a coroutine that is
 * tied to the screen's lifecycle.
 */
internal suspend fun refreshRemoteCameraOnResume(
    isPremiumUnlocked: Boolean,
    remoteCameraSession: RemoteCameraSession,
    lifecycleOwner: LifecycleOwner,
) {
    // Without premium the pending force-refresh flag is still consumed. A stale request then
    // cannot trigger a reopen later, once premium is unlocked.
    if (!isPremiumUnlocked) {
        remoteCameraSession.consumeForceRefreshOnResume()
        return
    }
    // The flag is read only once, at entry. A refresh requested after this check is not picked up
    // until the function is called again.
    if (!remoteCameraSession.forceRefreshOnResume) return
    // The block reruns on every resume while the owner lives. It reopens the session only while a
    // refresh is still pending, and consumes the flag when it does.
    lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        if (remoteCameraSession.forceRefreshOnResume) {
            remoteCameraSession.consumeForceRefreshOnResume()
            remoteCameraSession.open(false)
        }
    }
}
