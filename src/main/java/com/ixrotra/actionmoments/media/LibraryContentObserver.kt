/*
 * Turns content change notifications into a library refresh request. On each change it reads the
 * current request time and load flag from Compose state and passes requestLibraryRefresh setters
 * that write back the indicator flag, the request time and a generation counter raised by one.
 */
package com.ixrotra.actionmoments.media

import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

class LibraryContentObserver(
    private val visible: Boolean,
    private val hasMediaAccess: Boolean,
    private val lastRefreshRequestAtMs: MutableLongState,
    private val hasLoadedOnce: MutableState<Boolean>,
    private val showInlineRefreshIndicator: MutableState<Boolean>,
    private val refreshGeneration: MutableIntState,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        requestLibraryRefresh(
            visible = visible,
            hasMediaAccess = hasMediaAccess,
            lastRefreshRequestAtMs = lastRefreshRequestAtMs.longValue,
            hasLoadedOnce = hasLoadedOnce.value,
            updateShowInlineRefreshIndicator = { showInlineRefreshIndicator.value = it },
            updateLastRefreshRequestAtMs = { lastRefreshRequestAtMs.longValue = it },
            updateRefreshGeneration = { refreshGeneration.intValue += 1 },
        )
    }
}
