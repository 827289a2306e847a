/*
 * Lays out one slice of grid items and marks each tile as selected or playing by comparing its id
 * with the ids passed in. Every tile and every filler spacer gets weight 1, so the cells share the
 * row width evenly.
 */
package com.ixrotra.actionmoments.camera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.media3.exoplayer.ExoPlayer

/**
 * One row of the video grid: up to columns tiles, a short row padded with empty cells so its tiles
 * keep the width of those in full rows.
 */
@Composable
internal fun VideoBrowserRow(
    rowItems: List<CameraVideoItem>,
    columns: Int,
    tileSpacing: Dp,
    selectedVideoId: String?,
    playingVideoId: String?,
    isPreviewPlaying: Boolean,
    overlayVisible: Boolean,
    player: ExoPlayer,
    onTogglePlaying: () -> Unit,
    onPreviewVideo: (String) -> Unit,
    onSelectVideo: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(tileSpacing)
    ) {
        // Each tile's callbacks capture that tile's own video id, so the parent receives only ids.
        rowItems.forEach { video ->
            SharedVideoGridTile(
                item = video,
                selected = video.id == selectedVideoId,
                playing = video.id == playingVideoId,
                isPreviewPlaying = isPreviewPlaying,
                overlayVisible = overlayVisible,
                player = player,
                onPreviewClick = { onPreviewVideo(video.id) },
                onTogglePlaying = onTogglePlaying,
                onSelectClick = { onSelectVideo(video.id) },
                modifier = Modifier.weight(1f)
            )
        }
        // For example, with columns 3 and one item, two spacers are added. When rowItems has as
        // many items as columns or more, repeat receives zero or a negative count and adds
        // nothing.
        repeat(columns - rowItems.size) {
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
