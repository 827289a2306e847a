/*
 * Draws one grid tile for a video item as stacked layers: a tint and border when selected, a
 * background fill, the thumbnail or live player view, an optional play/pause control, an audio
 * marker and a duration label. A tap either toggles playback, when this tile is the one playing,
 * or asks the caller to start a preview. The caller owns the player and the selected and playing
 * flags, and it receives both callbacks back.
 */
package com.ixrotra.actionmoments.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

// 视频资源格子：点击时若正在播放则切换播放/暂停，否则开始试看。
@Composable
internal fun SharedVideoGridTile(
    item: CameraVideoItem,
    selected: Boolean,
    playing: Boolean,
    showPlayPause: Boolean,
    player: ExoPlayer?,
    contentColor: Color,
    backgroundColor: Color,
    accentColor: Color,
    scaleFactor: Float,
    showThumbnail: Boolean,
    onPreviewClick: () -> Unit,
    onTogglePlaying: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Children of this Box draw in declaration order, so the background fill lies under the
    // thumbnail and the overlays sit on top.
    Box(
        modifier = modifier
            .background(
                if (selected) accentColor.copy(alpha = 0.18f) else Color.Transparent,
            )
            .then(
                if (selected) {
                    // The unselected branch passes the empty Modifier, so then() adds no border in
                    // that case.
                    Modifier.border(3.dp, accentColor)
                } else {
                    Modifier
                },
            )
            .pointerInput(playing, onTogglePlaying, onPreviewClick) {
                detectTapGestures(
                    onTap = {
                        if (playing) {
                            onTogglePlaying()
                        } else {
                            onPreviewClick()
                        }
                    },
                )
            },
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor),
        )
        // The player view shows only when both conditions hold; for example, playing=true with
        // player=null falls back to the thumbnail.
        VideoResourceThumbnail(
            item = item,
            modifier = Modifier.fillMaxSize(),
            showPlayer = playing && player != null,
            player = player,
            showThumbnail = showThumbnail,
        )
        if (showPlayPause && player != null) {
            // All sizes scale linearly with scaleFactor; at 1.5 the button is 99dp, the icon 57dp
            // and the bottom padding 21dp.
            VideoPlayPauseButton(
                player = player,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = (14f * scaleFactor).dp),
                size = (66f * scaleFactor).dp,
                iconSize = (38f * scaleFactor).dp,
                scaleFactor = scaleFactor,
            )
        }
        if (item.hasAudio) {
            // has_audio 为 true 时在资源格子的垂直中心展示音轨播放按钮。
            // 这个按钮只表示该资源包含音轨，不区分当前是否正在播放。
            AudioTrackStatusButton(
                modifier = Modifier
                    .align(Alignment.Center),
                size = (54f * scaleFactor).dp,
                iconSize = (30f * scaleFactor).dp,
            )
        }
        VideoResourceDurationLabel(
            durationMs = item.durationMs,
            color = contentColor,
            scaleFactor = scaleFactor,
        )
    }
}
