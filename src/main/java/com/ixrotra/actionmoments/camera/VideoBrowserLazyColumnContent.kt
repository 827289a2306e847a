/*
 * Turns a date-to-items map into LazyColumn entries: each date yields one header item followed by
 * row items, each row holding at most columns videos. Groups appear in the map's own iteration
 * order. The selection, playback state, shared player and callbacks are passed unchanged to every
 * row.
 */
package com.ixrotra.actionmoments.camera

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.unit.Dp
import androidx.media3.exoplayer.ExoPlayer

// 把日期分组内容转换成 LazyColumn item：每个日期一个日期头，后面跟按列数切分的格子行。
internal fun LazyListScope.videoBrowserGroupedItems(
    grouped: Map<String, List<CameraVideoItem>>,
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
    // 日期头和视频行统一成 LazyList item，key 中带上日期以区分不同分组。
    grouped.forEach { (dateLabel, itemsForDate) ->
        item(key = "header-$dateLabel") {
            // Map keys are unique, so the header keys built from them never collide.
            VideoBrowserDateHeader(
                date = dateLabel,
            )
        }
        // chunked needs columns > 0, or it throws. For example, 7 items with 3 columns give rows
        // of 3, 3 and 1, so the last row may be short.
        val rows = itemsForDate.chunked(columns)
        // Row keys combine the date and the row index, so they stay unique across groups; a key
        // follows the row's position, not the videos in it.
        itemsIndexed(
            items = rows,
            key = { index, _ -> "row-$dateLabel-$index" },
        ) { _, rowItems ->
            VideoBrowserRow(
                rowItems = rowItems,
                columns = columns,
                tileSpacing = tileSpacing,
                selectedVideoId = selectedVideoId,
                playingVideoId = playingVideoId,
                isPreviewPlaying = isPreviewPlaying,
                overlayVisible = overlayVisible,
                player = player,
                onTogglePlaying = onTogglePlaying,
                onPreviewVideo = onPreviewVideo,
                onSelectVideo = onSelectVideo,
            )
        }
    }
}
