/*
 * Picks a main-screen arrangement from the screen size and the selected video's aspect ratio, then
 * places the top bar, preview and candidate workspace to match. resolveWorkspaceVideoShape sorts
 * the video into one of three shapes. resolveMainWorkspaceLayoutMode combines that shape with the
 * screen dimensions to pick a mode. The two composable wrappers feed these plain functions from
 * the current composition, and MainWorkspaceLayout turns the chosen mode and shape into nested
 * rows and columns. previewContent receives a Modifier plus a Boolean flag whose value depends on
 * the mode and the video shape.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Delegates straight to resolveWorkspaceVideoShape on every call; nothing is cached across
 * recompositions.
 */
@Composable
fun rememberWorkspaceVideoShape(
    hasSelectedVideo: Boolean,
    videoAspect: Float
): WorkspaceVideoShape = resolveWorkspaceVideoShape(hasSelectedVideo, videoAspect)

/**
 * If the screen's smaller side is below this many dp, resolveMainWorkspaceLayoutMode always
 * returns PORTRAIT_STANDARD.
 */
private const val CompactWorkspaceMinSideDp = 360

/**
 * A screen height below this many dp also forces PORTRAIT_STANDARD.
 */
private const val CompactWorkspaceMinHeightDp = 300

fun resolveWorkspaceVideoShape(
    hasSelectedVideo: Boolean,
    videoAspect: Float
): WorkspaceVideoShape {
    // With no video selected the shape counts as landscape, so wide screens fall through to
    // LANDSCAPE_WIDE.
    if (!hasSelectedVideo) return WorkspaceVideoShape.LANDSCAPE
    return when {
        // Both bounds are inclusive on the outer side: 16:9 (1.78) gives LANDSCAPE, 1.0 gives
        // SQUARE, 9:16 (0.5625) gives PORTRAIT, and exactly 0.90 counts as PORTRAIT.
        videoAspect >= 1.18f -> WorkspaceVideoShape.LANDSCAPE
        videoAspect <= 0.90f -> WorkspaceVideoShape.PORTRAIT
        else -> WorkspaceVideoShape.SQUARE
    }
}

@Composable
fun rememberMainWorkspaceLayoutMode(
    hasSelectedVideo: Boolean,
    videoAspect: Float
): MainWorkspaceLayoutMode {
    // The screen size comes from the current configuration, so a rotation recomposes this with the
    // new width and height.
    val configuration = LocalConfiguration.current
    return resolveMainWorkspaceLayoutMode(
        widthDp = configuration.screenWidthDp,
        heightDp = configuration.screenHeightDp,
        hasSelectedVideo = hasSelectedVideo,
        videoAspect = videoAspect
    )
}

fun resolveMainWorkspaceLayoutMode(
    widthDp: Int,
    heightDp: Int,
    hasSelectedVideo: Boolean,
    videoAspect: Float
): MainWorkspaceLayoutMode {
    // Unknown or zero dimensions fall back to portrait, which also keeps the division below from
    // using a zero height.
    if (widthDp <= 0 || heightDp <= 0) return MainWorkspaceLayoutMode.PORTRAIT_STANDARD

    val smallestWidthDp = minOf(widthDp, heightDp)
    // For example, 800 x 400 dp gives an aspect of 2.0.
    val screenAspect = widthDp.toFloat() / heightDp.toFloat()
    val videoShape = resolveWorkspaceVideoShape(hasSelectedVideo, videoAspect)

    // For example, 640 x 280 dp has a smaller side of 280, so it gets the portrait layout even
    // though the screen is wide.
    if (smallestWidthDp < CompactWorkspaceMinSideDp || heightDp < CompactWorkspaceMinHeightDp) {
        return MainWorkspaceLayoutMode.PORTRAIT_STANDARD
    }

    // The video shape only matters once the screen aspect exceeds 1.18. At 800 x 400 dp, a
    // portrait video gives LANDSCAPE_TALL_PREVIEW, while 700 x 650 dp (about 1.08) gives
    // SQUARE_PODIUM whatever the video.
    return when {
        screenAspect < 0.92f -> MainWorkspaceLayoutMode.PORTRAIT_STANDARD
        screenAspect <= 1.18f -> MainWorkspaceLayoutMode.SQUARE_PODIUM
        videoShape == WorkspaceVideoShape.LANDSCAPE -> MainWorkspaceLayoutMode.LANDSCAPE_WIDE
        else -> MainWorkspaceLayoutMode.LANDSCAPE_TALL_PREVIEW
    }
}

@Composable
fun MainWorkspaceLayout(
    mode: MainWorkspaceLayoutMode,
    videoShape: WorkspaceVideoShape,
    topBar: @Composable () -> Unit,
    previewContent: @Composable (Modifier, Boolean) -> Unit,
    candidateWorkspace: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    // The display-cutout inset is read once here and added as end padding on the candidate side in
    // the landscape and square modes only.
    val landscapeEndSafePadding = rememberLandscapeEndSafePadding()

    when (mode) {
        MainWorkspaceLayoutMode.PORTRAIT_STANDARD -> {
            Column(
                modifier = modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                topBar()
                // The preview spans the full width, and its flag is true only for a portrait
                // video.
                previewContent(
                    Modifier.fillMaxWidth(),
                    videoShape == WorkspaceVideoShape.PORTRAIT
                )
                // weight(1f) hands the candidate workspace all the height left after the top bar
                // and preview have been measured.
                Box(modifier = Modifier.weight(1f)) {
                    candidateWorkspace()
                }
            }
        }

        MainWorkspaceLayoutMode.LANDSCAPE_WIDE -> {
            Row(
                modifier = modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // After the 12dp gap, the width splits 46/54 between the top bar with preview and
                // the candidates.
                Column(
                    modifier = Modifier
                        .weight(0.46f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    topBar()
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    ) {
                        previewContent(Modifier.fillMaxSize(), false)
                    }
                }
                // The end padding keeps candidate content clear of a cutout on the trailing edge.
                Box(
                    modifier = Modifier
                        .weight(0.54f)
                        .fillMaxHeight()
                        .padding(end = landscapeEndSafePadding)
                ) {
                    candidateWorkspace()
                }
            }
        }

        MainWorkspaceLayoutMode.LANDSCAPE_TALL_PREVIEW -> {
            Row(
                modifier = modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The preview takes the leading 42% at full height, with its flag set to true.
                Box(
                    modifier = Modifier
                        .weight(0.42f)
                        .fillMaxHeight()
                ) {
                    previewContent(Modifier.fillMaxSize(), true)
                }
                Column(
                    modifier = Modifier
                        .weight(0.58f)
                        .fillMaxHeight()
                        .padding(end = landscapeEndSafePadding),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // In this mode the top bar sits above the candidates in the trailing column
                    // rather than over the preview.
                    topBar()
                    Box(modifier = Modifier.weight(1f)) {
                        candidateWorkspace()
                    }
                }
            }
        }

        MainWorkspaceLayoutMode.SQUARE_PODIUM -> {
            Column(
                modifier = modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The height splits 70/30, with the top bar and preview above the candidate strip.
                Column(
                    modifier = Modifier
                        .weight(0.70f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    topBar()
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    ) {
                        // The flag is true for portrait and square videos and false for landscape
                        // ones.
                        previewContent(
                            Modifier.fillMaxSize(),
                            videoShape != WorkspaceVideoShape.LANDSCAPE
                        )
                    }
                }
                Box(
                    modifier = Modifier
                        .weight(0.30f)
                        .fillMaxWidth()
                        .padding(end = landscapeEndSafePadding)
                ) {
                    candidateWorkspace()
                }
            }
        }
    }
}

@Composable
private fun rememberLandscapeEndSafePadding(): Dp {
    val layoutDirection = LocalLayoutDirection.current
    // The end inset is resolved for the current layout direction, so in right-to-left layouts it
    // is the left-edge cutout.
    return WindowInsets.displayCutout
        .asPaddingValues()
        .calculateEndPadding(layoutDirection)
}
