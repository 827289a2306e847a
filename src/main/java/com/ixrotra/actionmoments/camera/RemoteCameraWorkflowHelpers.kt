/*
 * Builds the RemoteCameraDialogState values and analysis launches for a remote-camera dialog,
 * pulling all user-facing text from string resources through the passed Context.
 * buildRemoteCameraVideoLoadState routes a video-listing Result to the loaded, unsupported-Wi-Fi
 * or error builder. Every dialog builder except buildRemoteCameraFinishedState sets visible to
 * true. The finished builder returns a default-constructed state instead. An analysis launch
 * resolves the selected video id against the state's videos and turns that item's downloadUrl into
 * a Uri.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import android.net.Uri
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.AnalysisDepth

internal fun remoteCameraLoadingMessage(context: Context): String {
    return context.getString(R.string.camera_loading_message)
}

private fun remoteCameraFallbackMessage(context: Context): String {
    return context.getString(R.string.camera_fallback_message)
}

/**
 * A positive count picks the counted string, formatted with that count; zero or a negative count
 * falls back to the plain scanning text.
 */
internal fun buildRemoteCameraScanMessage(context: Context, nearbyCameraCount: Int): String {
    return if (nearbyCameraCount > 0) {
        context.getString(R.string.camera_scanning_with_count, nearbyCameraCount)
    } else {
        context.getString(R.string.camera_scanning)
    }
}

internal fun buildRemoteCameraLoadingState(
    message: String,
    connectionState: RemoteCameraConnectionState = RemoteCameraConnectionState.DISCONNECTED,
    cameraDisplayName: String? = null,
): RemoteCameraDialogState {
    return RemoteCameraDialogState(
        visible = true,
        loading = true,
        connectionState = connectionState,
        cameraDisplayName = cameraDisplayName,
        message = message,
    )
}

internal fun buildRemoteCameraLoadedState(
    videos: List<CameraVideoItem>,
    cameraDisplayName: String,
): RemoteCameraDialogState {
    return RemoteCameraDialogState(
        visible = true,
        connectionState = RemoteCameraConnectionState.CONNECTED,
        cameraDisplayName = cameraDisplayName,
        videos = videos,
    )
}

/**
 * On success this returns the loaded state. A failure becomes the unsupported-Wi-Fi state only
 * when the caller flags unsupported camera Wi-Fi and the error is a CameraRemoteAccessException.
 * Every other failure goes to the generic error state.
 */
internal fun buildRemoteCameraVideoLoadState(
    context: Context,
    result: Result<List<CameraVideoItem>>,
    cameraDisplayName: String,
    hasUnsupportedCameraWifi: Boolean = false,
    currentKind: CameraWifiKind? = null,
): RemoteCameraDialogState {
    val error = result.exceptionOrNull()
    return if (error == null) {
        buildRemoteCameraLoadedState(
            videos = result.getOrThrow(),
            cameraDisplayName = cameraDisplayName,
        )
    } else if (hasUnsupportedCameraWifi && error is CameraRemoteAccessException) {
        buildRemoteCameraUnsupportedWifiState(
            context = context,
            currentKind = currentKind,
            cameraDisplayName = error.cameraDisplayName,
        )
    } else {
        buildRemoteCameraErrorState(context, error)
    }
}

/**
 * The remembered SSID and BSSID come from the first option and are null when the list is empty.
 * Only the first three options are kept for display, while nearbyCameraCount uses the full size.
 * For example, five options give three shown and a count of 5.
 */
internal fun buildRemoteCameraConnectableState(
    cameraDisplayName: String?,
    connectableCameras: List<RemoteCameraConnectOption>,
    nearbyWifiCount: Int,
    message: String = "",
): RemoteCameraDialogState {
    return RemoteCameraDialogState(
        visible = true,
        connectionState = RemoteCameraConnectionState.CONNECTABLE,
        cameraDisplayName = cameraDisplayName,
        rememberedCameraSsid = connectableCameras.firstOrNull()?.ssid,
        rememberedCameraBssid = connectableCameras.firstOrNull()?.bssid,
        connectableCameras = connectableCameras.take(3),
        nearbyWifiCount = nearbyWifiCount,
        nearbyCameraCount = connectableCameras.size,
        showScanningIndicator = true,
        showConnectionChecklist = false,
        message = message,
        showWifiAction = true,
    )
}

internal fun buildRemoteCameraDisconnectedState(
    message: String,
    nearbyWifiCount: Int = 0,
    nearbyCameraCount: Int = 0,
    showScanningIndicator: Boolean = false,
    showConnectionChecklist: Boolean = false,
): RemoteCameraDialogState {
    return RemoteCameraDialogState(
        visible = true,
        connectionState = RemoteCameraConnectionState.DISCONNECTED,
        nearbyWifiCount = nearbyWifiCount,
        nearbyCameraCount = nearbyCameraCount,
        showScanningIndicator = showScanningIndicator,
        showConnectionChecklist = showConnectionChecklist,
        message = message,
        showWifiAction = true,
    )
}

/**
 * A CONNECTION_REQUIRED reason yields DISCONNECTED with the Wi-Fi action shown. Any other error,
 * including a non-camera exception, is shown as CONNECTED without the Wi-Fi action. The message
 * falls back to the resource text when the error is not a camera exception or its message is null.
 */
internal fun buildRemoteCameraErrorState(
    context: Context,
    error: Throwable,
): RemoteCameraDialogState {
    val cameraError = error as? CameraRemoteAccessException
    val requiresConnection = cameraError?.reason == CameraRemoteFailureReason.CONNECTION_REQUIRED
    return RemoteCameraDialogState(
        visible = true,
        connectionState =
            if (requiresConnection) {
                RemoteCameraConnectionState.DISCONNECTED
            } else {
                RemoteCameraConnectionState.CONNECTED
            },
        cameraDisplayName = cameraError?.cameraDisplayName,
        message = cameraError?.message ?: remoteCameraFallbackMessage(context),
        showWifiAction = requiresConnection,
    )
}

/**
 * For UNSUPPORTED_EXPORT_ONLY the camera name is dropped. connectionState is not set here, so it
 * keeps the data class default.
 */
internal fun buildRemoteCameraUnsupportedWifiState(
    context: Context,
    currentKind: CameraWifiKind?,
    cameraDisplayName: String?,
): RemoteCameraDialogState {
    return RemoteCameraDialogState(
        visible = true,
        cameraDisplayName = if (currentKind == CameraWifiKind.UNSUPPORTED_EXPORT_ONLY) {
            null
        } else {
            cameraDisplayName
        },
        message = context.getString(R.string.camera_no_direct_media),
        showWifiAction = false,
    )
}

internal fun buildRemoteCameraFinishedState(): RemoteCameraDialogState {
    return RemoteCameraDialogState()
}

internal fun buildRemoteCameraAnalysisLaunch(
    context: Context,
    state: RemoteCameraDialogState,
    analysisDepth: AnalysisDepth,
): RemoteCameraAnalysisLaunch? {
    // Returns null when nothing is selected or when the selected id matches none of state.videos.
    val selectedId = state.selectedVideoId ?: return null
    val selectedItem = state.videos.firstOrNull { it.id == selectedId } ?: return null
    return buildRemoteCameraAnalysisLaunch(context, selectedItem, analysisDepth)
}

internal fun buildRemoteCameraAnalysisLaunch(
    context: Context,
    selectedItem: CameraVideoItem,
    analysisDepth: AnalysisDepth,
): RemoteCameraAnalysisLaunch {
    // Any depth other than FAST gets the fast-plus message.
    val message = if (analysisDepth == AnalysisDepth.FAST) {
        context.getString(R.string.camera_remote_analysis_fast)
    } else {
        context.getString(R.string.camera_remote_analysis_fast_plus)
    }
    return RemoteCameraAnalysisLaunch(
        Uri.parse(selectedItem.downloadUrl),
        message,
    )
}
