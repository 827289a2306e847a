/*
 * IOException tagging a remote camera failure with its reason and optional camera name.
 */
package com.ixrotra.actionmoments.camera

import java.io.IOException

class CameraRemoteAccessException(
    val reason: CameraRemoteFailureReason,
    val cameraDisplayName: String? = null,
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
