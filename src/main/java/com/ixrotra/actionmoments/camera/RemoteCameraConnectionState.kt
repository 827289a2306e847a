package com.ixrotra.actionmoments.camera

/**
 * 描述远程相机当前的本地连接生命周期。
 *
 * @property DISCONNECTED 当前没有可用的相机连接。
 * @property CONNECTABLE 当前 Wi-Fi 命中相机热点，但尚未建立应用内连接。
 * @property CONNECTED 当前已经建立远程相机连接。
 */
enum class RemoteCameraConnectionState {
    /**
     * The three states form the connection lifecycle, from no camera to a live connection.
     */
    DISCONNECTED,
    CONNECTABLE,
    CONNECTED,
}
