package com.ixrotra.actionmoments.camera

/**
 * 表示一次连接决策后的界面状态与附加动作。
 *
 * @param state 最新的协调器状态。
 * @param dialogState 需要展示的对话框状态；为空表示不主动展示对话框。
 * @param wifiConnectionPrompt 需要展示的 Wi-Fi 提示；为空表示不主动展示提示。
 * @param loadVideosRequest 需要发起的视频加载请求；为空表示不发起视频加载。
 */
data class RemoteCameraConnectResult(
    val state: RemoteCameraCoordinatorState,
    val dialogState: RemoteCameraDialogState? = null,
    val wifiConnectionPrompt: RemoteCameraWifiConnectionPrompt? = null,
    val loadVideosRequest: RemoteCameraVideoLoadRequest? = null,
)
