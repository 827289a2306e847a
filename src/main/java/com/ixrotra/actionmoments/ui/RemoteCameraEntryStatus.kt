package com.ixrotra.actionmoments.ui

/** Whether the camera entry shows a connected Wi-Fi camera. */
enum class RemoteCameraEntryStatus {
    /**
     * Only two states are shown, with nothing between connected and disconnected.
     */
    CONNECTED,
    DISCONNECTED,
}
