/*
 * Categories of remote camera failure carried by CameraRemoteAccessException.
 */
package com.ixrotra.actionmoments.camera

enum class CameraRemoteFailureReason {
    CONNECTION_REQUIRED,
    MEDIA_LIST_EMPTY,
    DOWNLOAD_FAILED,
}
