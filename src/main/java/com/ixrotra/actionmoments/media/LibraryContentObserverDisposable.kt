/*
 * Ties a LibraryContentObserver's registration to a Compose effect: disposing it unregisters that
 * observer from the content resolver.
 */
package com.ixrotra.actionmoments.media

import android.content.ContentResolver
import androidx.compose.runtime.DisposableEffectResult

class LibraryContentObserverDisposable(
    private val contentResolver: ContentResolver,
    private val observer: LibraryContentObserver,
) : DisposableEffectResult {
    override fun dispose() {
        contentResolver.unregisterContentObserver(observer)
    }
}
