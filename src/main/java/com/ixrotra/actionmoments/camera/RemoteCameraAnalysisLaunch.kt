/*
 * Pairs the URI to open for analysis with the toast text to show.
 */
package com.ixrotra.actionmoments.camera

import android.net.Uri

data class RemoteCameraAnalysisLaunch(
    val targetUri: Uri,
    val toastMessage: String
)
