/*
 * Click action that parses the selected item's downloadUrl into a Uri and passes it to the analyze
 * callback; with no selection it does nothing.
 */
package com.ixrotra.actionmoments.media

import android.net.Uri
import com.ixrotra.actionmoments.camera.CameraVideoItem

internal class OpenSelectedVideoAction(
    private val selectedItem: CameraVideoItem?,
    private val onAnalyzeSelectedUri: (Uri) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val target = selectedItem ?: return
        onAnalyzeSelectedUri(Uri.parse(target.downloadUrl))
    }
}
