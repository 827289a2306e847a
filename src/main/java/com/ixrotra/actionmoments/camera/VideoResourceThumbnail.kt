/*
 * Chooses between a live player surface and a static bitmap for a tile. The player takes priority
 * when both apply, and nothing is drawn when neither does.
 */
package com.ixrotra.actionmoments.camera

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/**
 * The picture of a grid tile: the live player surface while showPlayer is set, else the item's
 * thumbnail when showThumbnail is set and one exists, else nothing.
 */
@Composable
internal fun VideoResourceThumbnail(
    item: CameraVideoItem,
    modifier: Modifier,
    showPlayer: Boolean,
    player: ExoPlayer?,
    showThumbnail: Boolean,
) {
    // The bitmap is read once into a local so the null check below can smart-cast it.
    val bitmap = item.thumbnailBitmap
    if (showPlayer && player != null) {
        // The factory builds the PlayerView once, and update reattaches the player on every
        // recomposition, so a different player passed in is swapped into the same view.
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    this.player = player
                    // The built-in controls are turned off, and zoom crops the video to fill the
                    // tile, matching the thumbnail's Crop scale.
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                }
            },
            update = { view -> view.player = player },
            modifier = modifier
        )
    } else if (showThumbnail && bitmap != null) {
        // Crop fills the tile while keeping the bitmap's aspect ratio.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = item.displayName,
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    }
}
