/*
 * Shows shared camera videos as a date-grouped grid of square tiles, where the tile marked as
 * playing embeds a view of the shared ExoPlayer and the others show a thumbnail or a placeholder.
 * The browser sorts and groups the videos, works out a column count from the available width, and
 * passes per-tile flags and callbacks down to each tile. A tile missing a thumbnail or duration
 * asks the loader, which checks a process-wide LRU cache keyed by download URL, then tries the
 * content resolver's thumbnail, then falls back to a metadata retriever. Duration badges use the
 * shared formatter.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.LruCache
import android.util.Size
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.processing.setDataSourceCompat
import com.ixrotra.actionmoments.ui.PlaybackOverlayButton
import com.ixrotra.actionmoments.ui.TextSecond
import com.ixrotra.actionmoments.ui.AccentBlue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lays out the grid as a LazyColumn of date headers and tile rows rather than a lazy grid, so each
 * header can take a full line. Selection, playback and preview state all come from the caller, and
 * taps are reported back through the callbacks.
 */
@Composable
fun ActionMomentsVideoBrowser(
    videos: List<CameraVideoItem>,
    selectedVideoId: String?,
    playingVideoId: String?,
    isPreviewPlaying: Boolean,
    overlayVisible: Boolean,
    player: ExoPlayer,
    onPreviewVideo: (String) -> Unit,
    onTogglePlaying: () -> Unit,
    onSelectVideo: (String) -> Unit,
    modifier: Modifier = Modifier,
    scrollResetKey: Any? = null
) {
    // Newest first; a missing capture time sorts as Long.MIN_VALUE, so undated videos go last, and
    // ties fall back to descending id for a stable order. The sort is redone only when the videos
    // list changes.
    val orderedVideos = remember(videos) {
        videos.sortedWith(
            compareByDescending<CameraVideoItem> { it.capturedAtEpochMs ?: Long.MIN_VALUE }
                .thenByDescending { it.id }
        )
    }
    // groupBy keeps keys in first-seen order, so groups follow the sort above. The key is the
    // label up to its last space, e.g. "a b c" becomes "a b"; a label with no space is used whole,
    // and a null label goes to the no-date group.
    val grouped = orderedVideos.groupBy { video ->
        video.capturedAtLabel?.substringBeforeLast(" ") ?: stringResource(R.string.camera_video_no_date)
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val isLandscape = maxWidth > maxHeight
        val horizontalPadding = 8.dp
        val tileSpacing = 4.dp
        // Adding one spacing to the width covers n tiles needing only n-1 gaps. Portrait 360dp:
        // (360-16+4)/(112+4) = 3 columns; landscape 800dp: 788/100 = 7, clamped to 6.
        val minTileWidth = if (isLandscape) 96.dp else 112.dp
        // Fit as many tiles as the width allows, within the per-orientation bounds.
        val columns = (((maxWidth - horizontalPadding * 2 + tileSpacing) / (minTileWidth + tileSpacing)).toInt())
            .coerceIn(if (isLandscape) 4 else 3, 6)
        val gridState = rememberLazyListState()

        // Jumps to the top each time the key changes to a non-null value; passing null, or the
        // same value again, leaves the scroll position alone.
        LaunchedEffect(scrollResetKey) {
            if (scrollResetKey != null) {
                gridState.scrollToItem(0)
            }
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(
                start = horizontalPadding,
                top = 0.dp,
                end = horizontalPadding,
                bottom = 8.dp
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Each group emits one header item followed by one item per row of tiles.
            grouped.forEach { (dateLabel, groupVideos) ->
                item {
                    Text(
                        text = dateLabel,
                        color = TextSecond,
                        fontSize = 12.sp
                    )
                }
                // chunked leaves the last row of a group short when its size isn't a multiple of
                // columns.
                items(groupVideos.chunked(columns)) { rowVideos ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(tileSpacing)
                    ) {
                        rowVideos.forEach { video ->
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
                        // Weighted spacers fill the short row so its tiles keep the same width as
                        // full rows; 5 videos in 3 columns gives a second row of 2 tiles and 1
                        // spacer.
                        repeat(columns - rowVideos.size) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one square tile: live player, thumbnail or placeholder underneath; a transparent tap
 * layer; a play/pause button; a select circle in the top corner; and a duration badge. The
 * thumbnail and duration come from the item when present and otherwise from the cached loader.
 */
@Composable
internal fun SharedVideoGridTile(
    item: CameraVideoItem,
    selected: Boolean,
    playing: Boolean,
    isPreviewPlaying: Boolean,
    overlayVisible: Boolean,
    player: ExoPlayer,
    onPreviewClick: () -> Unit,
    onTogglePlaying: () -> Unit,
    onSelectClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Seeds state with the item's own values so a thumbnail already on the item shows at once,
    // before any loading.
    val initialMeta = remember(item.id) {
        LocalVideoMeta(item.thumbnailBitmap, item.durationMs)
    }
    // The producer restarts when the item id or download URL changes and is cancelled when the
    // tile leaves composition.
    val localMeta by produceState(
        initialValue = initialMeta,
        key1 = item.id,
        key2 = item.downloadUrl
    ) {
        // Both values already known, so no loading is needed.
        if (item.thumbnailBitmap != null && item.durationMs != null) {
            value = initialMeta
            return@produceState
        }
        // Runs the loader inside the produceState coroutine; it may return the cached result for
        // this URL.
        value = loadLocalVideoMetadata(
            context = context,
            downloadUrl = item.downloadUrl,
            existingBitmap = item.thumbnailBitmap,
            existingDurationMs = item.durationMs
        )
    }
    val thumbnailBitmap = localMeta.bitmap
    // A duration on the item wins over a loaded one.
    val thumbnailDurationMs = item.durationMs ?: localMeta.durationMs

    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(2.dp))
            .background(if (selected) Color(0x12000000) else Color(0xFFD9D2C9)),
        contentAlignment = Alignment.TopStart
    ) {
        // The playing tile binds the shared player to a PlayerView with controls hidden and zoom
        // scaling; update rebinds it on every recomposition.
        if (playing) {
            AndroidView(
                factory = { viewContext ->
                    PlayerView(viewContext).apply {
                        this.player = player
                        useController = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        clipToOutline = true
                        // The view doesn't take taps, leaving them to the tap layer drawn above
                        // it.
                        isClickable = false
                        isFocusable = false
                    }
                },
                update = { view ->
                    view.player = player
                },
                modifier = Modifier.fillMaxSize()
            )
        } else if (thumbnailBitmap != null) {
            Image(
                bitmap = thumbnailBitmap.asImageBitmap(),
                contentDescription = item.displayName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.camera_video_preview_placeholder),
                    color = TextSecond,
                    fontSize = 12.sp
                )
            }
        }

        // A full-size transparent layer over the media: a tap toggles playback on the playing tile
        // and asks for a preview on any other. The pointerInput keys restart the detector so the
        // branch sees the current playing flag.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(playing, isPreviewPlaying, item.id) {
                    detectTapGestures(
                        onTap = {
                            if (playing) {
                                onTogglePlaying()
                            } else {
                                onPreviewClick()
                            }
                        }
                    )
                }
        )

        // The button is hidden only while the playing tile is actively playing with the overlay
        // hidden. It shows pause only for that tile while playing.
        val showUnifiedPlayState = !playing || overlayVisible || !isPreviewPlaying
        if (showUnifiedPlayState) {
            PlaybackOverlayButton(
                isPlaying = playing && isPreviewPlaying,
                onClick = {
                    if (playing) {
                        onTogglePlaying()
                    } else {
                        onPreviewClick()
                    }
                },
                modifier = Modifier.align(Alignment.Center),
                size = 42.dp
            )
        }

        // A 34dp touch area around the 22dp circle enlarges the select target; being drawn after
        // the tap layer, it sits on top and gets its own clicks.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(34.dp)
                .clickable(onClick = onSelectClick),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(
                        if (selected) AccentBlue else Color.White.copy(alpha = 0.92f)
                    ),
                contentAlignment = Alignment.Center
            ) {
                if (selected) {
                    Text(
                        text = "✓",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // Badge from the item's own duration.
        item.durationMs?.let { durationMs ->
            Text(
                text = formatSharedDurationLabel(durationMs),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
                    .background(Color(0x99000000), RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // Badge from the loaded duration, only when the item has none; with the block above, at
        // most one badge is drawn.
        if (item.durationMs == null && thumbnailDurationMs != null) {
            Text(
                text = formatSharedDurationLabel(thumbnailDurationMs),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
                    .background(Color(0x99000000), RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Holds up to 128 results, each entry counting as one, shared by every tile in the process and
 * keyed by download URL. Android's LruCache is thread-safe.
 */
private val localVideoMetaCache = LruCache<String, LocalVideoMeta>(128)

/**
 * Returns a thumbnail and duration for the URL, preferring the cache, then the platform content
 * thumbnail, then a metadata retriever, with the caller's values filling any gaps.
 */
private suspend fun loadLocalVideoMetadata(
    context: Context,
    downloadUrl: String,
    existingBitmap: Bitmap?,
    existingDurationMs: Long?
): LocalVideoMeta {
    // A cache hit is returned as is, ignoring the existing values passed in.
    localVideoMetaCache.get(downloadUrl)?.let { cached -> return cached }

    // If parsing fails, the caller's values come back unchanged and nothing is cached.
    val uri = runCatching { Uri.parse(downloadUrl) }.getOrNull()
        ?: return LocalVideoMeta(
            bitmap = existingBitmap,
            durationMs = existingDurationMs
        )
    // Resolver and retriever calls block, so they run on the IO dispatcher.
    val result = withContext(Dispatchers.IO) {
        val isContentUri = uri.scheme.equals("content", ignoreCase = true)
        // Documents from the external storage provider skip the fast path and go straight to the
        // retriever.
        val isExternalStorageDocument = isContentUri &&
            uri.authority == "com.android.externalstorage.documents"
        // The platform thumbnail is only used when the duration is already known,
        // since it does not provide one.
        val canUseFastContentThumbnail = isContentUri &&
            !isExternalStorageDocument &&
            existingDurationMs != null
        if (canUseFastContentThumbnail) {
            val fastBitmap = runCatching {
                // Any failure here, including a missing thumbnail, leaves fastBitmap null and
                // falls through to the retriever.
                context.contentResolver.loadThumbnail(uri, Size(320, 320), null)
            }.getOrNull()
            if (fastBitmap != null) {
                return@withContext LocalVideoMeta(
                    bitmap = fastBitmap,
                    durationMs = existingDurationMs
                )
            }
        }

        // Retriever values take priority, with the existing ones used only where it found nothing.
        val metadata = extractBitmapAndDuration(context = context, uri = uri)
        LocalVideoMeta(
            bitmap = metadata.bitmap ?: existingBitmap,
            durationMs = metadata.durationMs ?: existingDurationMs
        )
    }
    // The result is cached even when both fields are null, so that URL is not loaded again until
    // evicted.
    localVideoMetaCache.put(downloadUrl, result)
    return result
}

/**
 * Opens the video once and reads the frame at the sync point closest to time 0 and the duration,
 * each guarded on its own so one failure keeps the other. If opening throws, both come back null;
 * the retriever is released in every case.
 */
private fun extractBitmapAndDuration(context: Context, uri: Uri): LocalVideoMeta {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSourceCompat(context, uri)

        val bitmap = runCatching {
            retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        }.getOrNull()

        // Non-numeric, zero or negative durations become null.
        val durationMs = runCatching {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
        }.getOrNull()

        LocalVideoMeta(
            bitmap = bitmap,
            durationMs = durationMs
        )
    } catch (_: Throwable) {
        LocalVideoMeta(
            bitmap = null,
            durationMs = null
        )
    } finally {
        runCatching { retriever.release() }
    }
}

/**
 * Truncates to whole seconds: 3,725,000 ms gives 3725 s, shown as 1:02:05; 65,000 ms gives 1:05;
 * 999 ms and negative values give 0:00. Minutes are not zero-padded when there are no hours.
 */
fun formatSharedDurationLabel(durationMs: Long): String {
    val totalSeconds = (durationMs / 1000L).coerceAtLeast(0L)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        String.format(java.util.Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(java.util.Locale.getDefault(), "%d:%02d", minutes, seconds)
    }
}

/**
 * A null field means the value is unknown; the loader merges these field by field.
 */
private data class LocalVideoMeta(
    val bitmap: Bitmap?,
    val durationMs: Long?
)
