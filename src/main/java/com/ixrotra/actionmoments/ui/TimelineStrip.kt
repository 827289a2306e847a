/*
 * Draws horizontal timeline strips on a Compose Canvas for playback, analysis progress, analysis
 * overview, activity waveform, results and unified analysis views. Each public composable is a
 * preset that fixes a set of show flags, a height and a theme, then forwards its data to the
 * private SharedTimelineStrip. SharedTimelineStrip lays out a base track and an optional density
 * area, then paints overlays in a fixed order, so later layers cover earlier ones. Millisecond
 * pairs are turned into ratios of the duration, while the Float segment pairs are used as ratios
 * directly, and every ratio is clamped to [0, 1]. Only a strip given an onSeek callback listens
 * for taps and drags, and the CACHING stage swaps in a separate download bar.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max

/**
 * Playback preset: the only preset that passes onSeek, so it is the only interactive strip. It
 * draws the base track and the current-position playhead at 24dp height.
 */
@Composable
fun PlayerTimelineStrip(
    durationMs: Long,
    currentMs: Long,
    activeRange: Pair<Long, Long>?,
    clipRanges: List<Pair<Long, Long>>,
    onSeek: (Long) -> Unit
) {
    SharedTimelineStrip(
        durationMs = durationMs,
        currentMs = currentMs,
        activeRange = activeRange,
        clipRanges = clipRanges,
        scanSegments = emptyList(),
        samplingDensityBins = emptyList(),
        denseWindowRatios = emptyList(),
        nearMissSegments = emptyList(),
        showNearMissSegments = false,
        selectedSegments = emptyList(),
        stripHeight = 24.dp,
        showDensityArea = false,
        showScanSegments = false,
        showNearMiss = false,
        showSelectedSegments = false,
        showClipRanges = false,
        showActiveRange = false,
        showCurrentPlayhead = true,
        showBaseTrack = true,
        overlayDensityWithTrack = false,
        darkTheme = false,
        onSeek = onSeek
    )
}

/**
 * Progress preset: progressMs is drawn as the playhead position, and each scan segment becomes a
 * hairline marker. There is no seek callback.
 */
@Composable
fun AnalysisProgressStrip(
    durationMs: Long,
    progressMs: Long,
    scanSegments: List<Pair<Float, Float>>
) {
    SharedTimelineStrip(
        durationMs = durationMs,
        currentMs = progressMs,
        activeRange = null,
        clipRanges = emptyList(),
        scanSegments = scanSegments,
        samplingDensityBins = emptyList(),
        denseWindowRatios = emptyList(),
        nearMissSegments = emptyList(),
        showNearMissSegments = false,
        selectedSegments = emptyList(),
        stripHeight = 22.dp,
        showDensityArea = false,
        showScanSegments = true,
        showNearMiss = false,
        showSelectedSegments = false,
        showClipRanges = false,
        showActiveRange = false,
        showCurrentPlayhead = true,
        showBaseTrack = true,
        overlayDensityWithTrack = false,
        darkTheme = false,
        onSeek = null
    )
}

/**
 * Overview preset with no playhead: currentMs is fixed at 0 and showCurrentPlayhead is false.
 * Near-miss segments appear only when showNearMissSegments is true, because SharedTimelineStrip
 * needs both that value and showNearMiss.
 */
@Composable
fun AnalysisOverviewStrip(
    durationMs: Long,
    activeRange: Pair<Long, Long>?,
    clipRanges: List<Pair<Long, Long>>,
    scanSegments: List<Pair<Float, Float>>,
    nearMissSegments: List<Pair<Float, Float>>,
    showNearMissSegments: Boolean,
    selectedSegments: List<Pair<Float, Float>>
) {
    SharedTimelineStrip(
        durationMs = durationMs,
        currentMs = 0L,
        activeRange = activeRange,
        clipRanges = clipRanges,
        scanSegments = scanSegments,
        samplingDensityBins = emptyList(),
        denseWindowRatios = emptyList(),
        nearMissSegments = nearMissSegments,
        showNearMissSegments = showNearMissSegments,
        selectedSegments = selectedSegments,
        stripHeight = 22.dp,
        showDensityArea = false,
        showScanSegments = true,
        showNearMiss = true,
        showSelectedSegments = true,
        showClipRanges = true,
        showActiveRange = true,
        showCurrentPlayhead = false,
        showBaseTrack = true,
        overlayDensityWithTrack = false,
        darkTheme = false,
        onSeek = null
    )
}

/**
 * Chooses what the 36dp dark strip shows from analysisStage. It shows the download bar while
 * caching, scan markers and the activity curve while work is in progress, and result ranges
 * otherwise.
 */
@Composable
fun AnalysisUnifiedStrip(
    analysisStage: AnalysisStage,
    durationMs: Long,
    activeRange: Pair<Long, Long>?,
    clipRanges: List<Pair<Long, Long>>,
    scanSegments: List<Pair<Float, Float>>,
    samplingDensityBins: List<Float>,
    nearMissSegments: List<Pair<Float, Float>>,
    showNearMissSegments: Boolean,
    selectedSegments: List<Pair<Float, Float>>,
    cacheProgress: Float? = null
) {
    // CACHING is listed here but returns early below, so only LOADING_VIDEO, INITIALIZING and
    // ANALYZING reach the shared strip with this flag set.
    val showProcessState = analysisStage == AnalysisStage.CACHING ||
        analysisStage == AnalysisStage.LOADING_VIDEO ||
        analysisStage == AnalysisStage.INITIALIZING ||
        analysisStage == AnalysisStage.ANALYZING

    // Replaces the whole strip with the download bar. A null cacheProgress draws an empty bar.
    if (analysisStage == AnalysisStage.CACHING) {
        CacheDownloadProgressStrip(progress = cacheProgress)
        return
    }

    // Each data argument is either passed through or cleared by showProcessState, so process data
    // and result data never share the strip. The 2dp edge padding is the same horizontal padding
    // CacheDownloadProgressStrip uses, and with darkTheme the track fills the full 36dp height.
    SharedTimelineStrip(
        durationMs = durationMs,
        currentMs = 0L,
        activeRange = if (showProcessState) null else activeRange,
        clipRanges = if (showProcessState) emptyList() else clipRanges,
        scanSegments = if (showProcessState) scanSegments else emptyList(),
        samplingDensityBins = if (showProcessState) samplingDensityBins else emptyList(),
        denseWindowRatios = emptyList(),
        nearMissSegments = if (showProcessState) emptyList() else nearMissSegments,
        showNearMissSegments = if (showProcessState) false else showNearMissSegments,
        selectedSegments = if (showProcessState) emptyList() else selectedSegments,
        stripHeight = 36.dp,
        showDensityArea = showProcessState,
        showScanSegments = showProcessState,
        showNearMiss = !showProcessState,
        showSelectedSegments = !showProcessState,
        showClipRanges = !showProcessState,
        showActiveRange = !showProcessState,
        showCurrentPlayhead = false,
        showBaseTrack = true,
        overlayDensityWithTrack = showProcessState,
        edgePadding = 2.dp,
        darkTheme = true,
        onSeek = null
    )
}

/**
 * Passes its arguments straight on to ActivityWaveformStrip.
 */
@Composable
fun ContentActivityStrip(
    durationMs: Long,
    samplingDensityBins: List<Float>
) {
    ActivityWaveformStrip(
        durationMs = durationMs,
        samplingDensityBins = samplingDensityBins
    )
}

/**
 * Density-only preset. With showBaseTrack false, every overlay branch in SharedTimelineStrip is
 * skipped, and the density area runs from 1dp to the height minus 2dp, with a 10dp minimum. At
 * 20dp height it gets an 18dp band.
 */
@Composable
fun ActivityWaveformStrip(
    durationMs: Long,
    samplingDensityBins: List<Float>
) {
    SharedTimelineStrip(
        durationMs = durationMs,
        currentMs = 0L,
        activeRange = null,
        clipRanges = emptyList(),
        scanSegments = emptyList(),
        samplingDensityBins = samplingDensityBins,
        denseWindowRatios = emptyList(),
        nearMissSegments = emptyList(),
        showNearMissSegments = false,
        selectedSegments = emptyList(),
        stripHeight = 20.dp,
        showDensityArea = true,
        showScanSegments = false,
        showNearMiss = false,
        showSelectedSegments = false,
        showClipRanges = false,
        showActiveRange = false,
        showCurrentPlayhead = false,
        showBaseTrack = false,
        overlayDensityWithTrack = false,
        darkTheme = false,
        onSeek = null
    )
}

/**
 * Results preset: it shows the playhead, clip ranges, the active range, selected segments and,
 * when enabled, near-miss segments. With onSeek null it does not respond to touch.
 */
@Composable
fun ResultsTimelineStrip(
    durationMs: Long,
    currentMs: Long,
    activeRange: Pair<Long, Long>?,
    clipRanges: List<Pair<Long, Long>>,
    nearMissSegments: List<Pair<Float, Float>>,
    showNearMissSegments: Boolean,
    selectedSegments: List<Pair<Float, Float>>
) {
    SharedTimelineStrip(
        durationMs = durationMs,
        currentMs = currentMs,
        activeRange = activeRange,
        clipRanges = clipRanges,
        scanSegments = emptyList(),
        samplingDensityBins = emptyList(),
        denseWindowRatios = emptyList(),
        nearMissSegments = nearMissSegments,
        showNearMissSegments = showNearMissSegments,
        selectedSegments = selectedSegments,
        stripHeight = 22.dp,
        showDensityArea = false,
        showScanSegments = false,
        showNearMiss = true,
        showSelectedSegments = true,
        showClipRanges = true,
        showActiveRange = true,
        showCurrentPlayhead = true,
        showBaseTrack = true,
        overlayDensityWithTrack = false,
        darkTheme = false,
        onSeek = null
    )
}

/**
 * Shared renderer behind every preset. A durationMs of zero or below is treated as 1 when
 * converting, and ratios outside [0, 1] are clamped. Paint order is: base track, density area,
 * selected segments, clip ranges, scan markers, near-miss segments, active range, then playhead.
 */
@Composable
private fun SharedTimelineStrip(
    durationMs: Long,
    currentMs: Long,
    activeRange: Pair<Long, Long>?,
    clipRanges: List<Pair<Long, Long>>,
    scanSegments: List<Pair<Float, Float>>,
    samplingDensityBins: List<Float>,
    denseWindowRatios: List<Pair<Float, Float>>,
    nearMissSegments: List<Pair<Float, Float>>,
    showNearMissSegments: Boolean,
    selectedSegments: List<Pair<Float, Float>>,
    stripHeight: Dp,
    showDensityArea: Boolean,
    showScanSegments: Boolean,
    showNearMiss: Boolean,
    showSelectedSegments: Boolean,
    showClipRanges: Boolean,
    showActiveRange: Boolean,
    showCurrentPlayhead: Boolean,
    showBaseTrack: Boolean,
    overlayDensityWithTrack: Boolean = false,
    edgePadding: Dp = 11.dp,
    darkTheme: Boolean = false,
    onSeek: ((Long) -> Unit)?
) {
    val density = LocalDensity.current
    // The padding is converted to pixels outside the Canvas so the gesture handlers get the same
    // left inset the drawing uses as trackLeft.
    val edgePadPx = with(density) { edgePadding.toPx() }
    // Tap and drag detection go in separate pointerInput blocks so each runs its own detector.
    // Both are keyed on durationMs, which restarts them when the duration changes.
    val interactionModifier = if (onSeek != null) {
        Modifier
            .pointerInput(durationMs) {
                detectTapGestures(onTap = TimelineStripTapSeek(this, durationMs, edgePadPx, onSeek))
            }
                          .pointerInput(durationMs) {
                              detectDragGestures(
                                  onDragStart = TimelineStripDragStartSeek(this, durationMs, edgePadPx, onSeek),
                                  onDrag = TimelineStripDragSeek(this, durationMs, edgePadPx, onSeek)
                              )
                          }
    } else {
        // With no callback the strip adds no pointer handling, so touches pass through unhandled.
        Modifier
    }

    // The Box fixes the strip height, and the Canvas below fills it, so every vertical position is
    // measured from the top of this box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(stripHeight)
            .then(interactionModifier),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(
            modifier = Modifier.fillMaxSize()
        ) {
            // Keeps the ms-to-ratio divisions finite: a durationMs of 0 becomes 1.
            val safeDurationMs = durationMs.coerceAtLeast(1L)
            // The dark theme makes the track fill the whole canvas height. The light theme uses a
            // 12dp band starting 5dp from the top, which leaves room for the playhead knob.
            // Without a base track, both height and top are 0.
            val trackHeight = if (showBaseTrack) {
                if (darkTheme) size.height else 12.dp.toPx()
            } else {
                0f
            }
            val trackTop = if (showBaseTrack) {
                if (darkTheme) 0f else 5.dp.toPx()
            } else {
                0f
            }
            val handleRadius = 8.dp.toPx()
            val trackLeft = edgePadPx
            val trackRight = size.width - edgePadPx
            // Kept at 1px or more so xFor still has a positive scale when the canvas is narrower
            // than twice the padding.
            val trackWidth = (trackRight - trackLeft).coerceAtLeast(1f)

            // The density band overlays the track, sits 10dp below it, or fills the canvas when
            // there is no track. For the unified strip in process state, top is 0 and height is
            // max(36dp, 6dp), so it covers the whole track.
            val densityTop = when {
                !showDensityArea -> 0f
                overlayDensityWithTrack && showBaseTrack -> trackTop
                showBaseTrack -> trackTop + trackHeight + 10.dp.toPx()
                else -> 1.dp.toPx()
            }
            val densityHeight = when {
                !showDensityArea -> 0f
                overlayDensityWithTrack && showBaseTrack -> trackHeight.coerceAtLeast(6.dp.toPx())
                showBaseTrack -> 16.dp.toPx()
                else -> (size.height - 2.dp.toPx()).coerceAtLeast(10.dp.toPx())
            }

            // Converts a clamped ratio to canvas x. For example, on a 300px canvas with 11px
            // padding the track is 278px wide, so 0.5 maps to 11 + 139 = 150.
            fun xFor(ratio: Float): Float {
                val clampedRatio = ratio.coerceIn(0f, 1f)
                return trackLeft + trackWidth * clampedRatio
            }

            // Draws a ratio range inside the track. The light theme insets it 1dp from the top and
            // bottom of the track, while the dark theme uses the full height.
            fun drawSegment(range: Pair<Float, Float>, color: Color) {
                val startX = xFor(range.first)
                val endX = xFor(range.second)
                // Width never falls below 2dp, so a zero-length or reversed range still reaches
                // the tick branch below and is drawn at its midpoint.
                val width = max(endX - startX, 2.dp.toPx())
                val segmentTop = if (darkTheme) trackTop else trackTop + 1.dp.toPx()
                val segmentHeight = if (darkTheme) {
                    trackHeight
                } else {
                    trackHeight - 2.dp.toPx()
                }
                // Very short segments collapse to a thin tick centred on the range.
                if (width <= 4.dp.toPx()) {
                    val lineWidth = 2.dp.toPx()
                    drawRect(
                        color = color,
                        topLeft = Offset(((startX + endX) / 2f) - (lineWidth / 2f), segmentTop),
                        size = Size(lineWidth, segmentHeight)
                    )
                } else {
                    drawRect(
                        color = color,
                        topLeft = Offset(startX, segmentTop),
                        size = Size(width, segmentHeight)
                    )
                }
            }

            // Marks a range with a 1px vertical line at its centre, whatever the range's width.
            // Scan segments use this instead of filled bars.
            fun drawHairlineMarker(range: Pair<Float, Float>, color: Color) {
                val startX = xFor(range.first)
                val endX = xFor(range.second)
                val centerX = (startX + endX) / 2f
                val top = if (darkTheme) trackTop else trackTop + 1.dp.toPx()
                drawLine(
                    color = color,
                    start = Offset(centerX, top),
                    end = Offset(centerX, trackTop + trackHeight - if (darkTheme) 0.dp.toPx() else 1.dp.toPx()),
                    strokeWidth = 1f
                )
            }

            // Draws the track background. Corners are rounded 6px only in the light theme; the
            // dark track is square.
            if (showBaseTrack) {
                drawRoundRect(
                    brush = if (darkTheme) {
                        Brush.horizontalGradient(
                            listOf(
                                Color(0xFF2C333A),
                                Color(0xFF353C44),
                                Color(0xFF2C333A)
                            )
                        )
                    } else {
                        Brush.verticalGradient(
                            listOf(
                                Color(0xFF8E9498),
                                Color(0xFFBCC2C6)
                            )
                        )
                    },
                    topLeft = Offset(trackLeft, trackTop),
                    size = Size(trackWidth, trackHeight),
                    cornerRadius = CornerRadius(if (darkTheme) 0f else 6f, if (darkTheme) 0f else 6f)
                )
            }

            // Draws a tinted background for the density band, then any dense-window highlights
            // over it, then a 1dp baseline along its bottom edge.
            if (showDensityArea) {
                drawRoundRect(
                    color = if (darkTheme) Color(0x14000000) else Color(0x12182024),
                    topLeft = Offset(trackLeft, densityTop),
                    size = Size(trackWidth, densityHeight),
                    cornerRadius = CornerRadius.Zero
                )
                denseWindowRatios.forEach { range ->
                    val startX = xFor(range.first)
                    val endX = xFor(range.second)
                    drawRoundRect(
                        color = if (darkTheme) Color(0x22E6D35A) else Color(0x33F8C146),
                        topLeft = Offset(startX, densityTop),
                        size = Size(max(endX - startX, 1.dp.toPx()), densityHeight),
                        cornerRadius = CornerRadius.Zero
                    )
                }
                drawLine(
                    color = if (darkTheme && overlayDensityWithTrack) {
                        Color(0x55D8C64B)
                    } else if (overlayDensityWithTrack) {
                        Color(0x55F0B23D)
                    } else {
                        Color(0xD8F0B23D)
                    },
                    start = Offset(trackLeft, densityTop + densityHeight),
                    end = Offset(trackRight, densityTop + densityHeight),
                    strokeWidth = 1.dp.toPx()
                )
                // Each bin gets an equal cell, and its point sits at the cell centre, raised by
                // its clamped value times the band height. With 4 bins over 278px, cells are
                // 69.5px wide, the first x is 11 + 34.75 = 45.75, and a value of 1 reaches
                // densityTop.
                if (samplingDensityBins.isNotEmpty()) {
                    val bins = samplingDensityBins
                    val cellWidth = (trackWidth / bins.size).coerceAtLeast(1f)
                    val baseline = densityTop + densityHeight
                    val points = bins.mapIndexed { index, value ->
                        val clamped = value.coerceIn(0f, 1f)
                        Offset(
                            x = trackLeft + ((index + 0.5f) * cellWidth),
                            y = baseline - (clamped * densityHeight)
                        )
                    }
                    // A curve needs two points. A single bin draws nothing beyond the background
                    // and baseline, since the flat placeholder line is used only when the list is
                    // empty.
                    if (points.size >= 2) {
                        // Smooths the samples with quadratic curves. Each sample is the control
                        // point and the midpoint to the next sample is the end point, so the curve
                        // passes through the midpoints rather than the samples. The final lineTo
                        // reaches the last sample, and the path is closed down to the baseline to
                        // form a filled area.
                        val fillPath = Path().apply {
                            moveTo(points.first().x, baseline)
                            lineTo(points.first().x, points.first().y)
                            for (i in 0 until points.lastIndex) {
                                val mid = Offset(
                                    (points[i].x + points[i + 1].x) / 2f,
                                    (points[i].y + points[i + 1].y) / 2f
                                )
                                quadraticBezierTo(points[i].x, points[i].y, mid.x, mid.y)
                            }
                            lineTo(points.last().x, points.last().y)
                            lineTo(points.last().x, baseline)
                            close()
                        }
                        drawPath(
                            path = fillPath,
                            color = if (darkTheme) {
                                Color(0x24FFD84D)
                            } else {
                                Color(0xFF2EE6B8).copy(alpha = if (overlayDensityWithTrack) 0.18f else 0.22f)
                            }
                        )

                        // The same curve without the baseline closure, stroked with round caps as
                        // the outline over the fill.
                        val strokePath = Path().apply {
                            moveTo(points.first().x, points.first().y)
                            for (i in 0 until points.lastIndex) {
                                val mid = Offset(
                                    (points[i].x + points[i + 1].x) / 2f,
                                    (points[i].y + points[i + 1].y) / 2f
                                )
                                quadraticBezierTo(points[i].x, points[i].y, mid.x, mid.y)
                            }
                            lineTo(points.last().x, points.last().y)
                        }
                        drawPath(
                            path = strokePath,
                            color = if (darkTheme) {
                                Color(0xFFFFD84D)
                            } else {
                                Color(0xFF2EE6B8).copy(alpha = if (overlayDensityWithTrack) 0.82f else 0.92f)
                            },
                            style = Stroke(width = 1.2.dp.toPx(), cap = StrokeCap.Round)
                        )
                    }
                } else {
                    // With no bins, a flat line is drawn 55% of the way down the band. For an 18dp
                    // band that is about 9.9dp below its top.
                    drawLine(
                        color = if (darkTheme) {
                            Color(0x66FFD84D)
                        } else if (overlayDensityWithTrack) {
                            Color(0x662EE6B8)
                        } else {
                            Color(0x664CC9A6)
                        },
                        start = Offset(trackLeft, densityTop + densityHeight * 0.55f),
                        end = Offset(trackRight, densityTop + densityHeight * 0.55f),
                        strokeWidth = 1.dp.toPx()
                    )
                }
            }

            // Any scan segment counts as active analysis and dims the result layers: hits drop to
            // 0.56 alpha and clips to 0.28, down from 0.98 or 1 and 0.64 or 0.72.
            val analyzingNow = scanSegments.isNotEmpty()
            val hitColor = if (darkTheme) Color(0xFFFFD34F) else Color(0xFFE0A11E)
            val clipColor = if (darkTheme) Color(0xFF57C7FF) else Color(0xFF1F7FE5)
            val microActionColor = if (darkTheme) Color(0xFFFFA94D) else Color(0xFFF08A24)
            val hitAlpha = if (analyzingNow) 0.56f else if (darkTheme) 1f else 0.98f
            val clipAlpha = if (analyzingNow) 0.28f else if (darkTheme) 0.72f else 0.64f

            // Every overlay from here on requires showBaseTrack, because it is positioned by
            // trackTop and trackHeight.
            if (showBaseTrack && showSelectedSegments) {
                selectedSegments.forEach { segment ->
                    drawSegment(segment, hitColor.copy(alpha = hitAlpha))
                }
            }

            // Clip ranges are in milliseconds and become ratios first. For example, 2000 to 4000
            // in a 10000ms video gives 0.2 to 0.4, and values past the duration clamp to 1.
            if (showBaseTrack && showClipRanges) {
                clipRanges.forEach { range ->
                    val startRatio = (range.first.toFloat() / safeDurationMs.toFloat()).coerceIn(0f, 1f)
                    val endRatio = (range.second.toFloat() / safeDurationMs.toFloat()).coerceIn(0f, 1f)
                    drawSegment(Pair(startRatio, endRatio), clipColor.copy(alpha = clipAlpha))
                }
            }

            // Scan markers are drawn after clips and hits, so the hairlines stay visible over
            // filled bars.
            if (showBaseTrack && showScanSegments) {
                scanSegments.forEach { segment ->
                    drawHairlineMarker(
                        segment,
                        color = if (darkTheme) Color(0xFF45E06F) else Color(0xFFCED6DC).copy(alpha = 0.95f)
                    )
                }
            }

            // Near-miss segments are painted after scans and clips, so they cover them where they
            // overlap.
            if (showBaseTrack && showNearMiss && showNearMissSegments) {
                nearMissSegments.forEach { segment ->
                    drawSegment(segment, color = microActionColor.copy(alpha = 0.98f))
                }
            }

            // The active range spans the full track height with no inset, covering everything
            // drawn earlier in that span. Its width is at least 2px.
            if (showBaseTrack && showActiveRange && activeRange != null) {
                val startRatio = (activeRange.first.toFloat() / safeDurationMs.toFloat()).coerceIn(0f, 1f)
                val endRatio = (activeRange.second.toFloat() / safeDurationMs.toFloat()).coerceIn(0f, 1f)
                val startX = xFor(startRatio)
                val endX = xFor(endRatio)
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            if (darkTheme) Color(0xFFFFC93C) else Color(0xFF2F9F63),
                            if (darkTheme) Color(0xFFFFE36E) else Color(0xFF6CCB8E)
                        )
                    ),
                    topLeft = Offset(startX, trackTop),
                    size = Size(max(endX - startX, 2f), trackHeight)
                )
            }

            // The playhead goes last so it sits on top of all ranges. Because xFor clamps, a
            // currentMs beyond the duration pins the playhead to the right end of the track.
            if (showBaseTrack && showCurrentPlayhead) {
                val currentX = xFor(currentMs.toFloat() / safeDurationMs.toFloat())
                val centerY = trackTop + trackHeight / 2f
                // The line reaches 2dp above and below the track so it shows past the track edges.
                drawLine(
                    color = AccentOrange,
                    start = Offset(currentX, trackTop - 2.dp.toPx()),
                    end = Offset(currentX, trackTop + trackHeight + 2.dp.toPx()),
                    strokeWidth = 2.5.dp.toPx()
                )
                // Draws a translucent halo 3dp wider than the knob first, so the knob is painted
                // over its centre.
                drawCircle(
                    color = AccentOrange.copy(alpha = 0.26f),
                    radius = handleRadius + 3.dp.toPx(),
                    center = Offset(currentX, centerY)
                )
                // The gradient centre is shifted up by 30% of the radius to give the knob a
                // top-lit look.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(Color(0xFFF48040), AccentOrange),
                        center = Offset(currentX, centerY - handleRadius * 0.3f),
                        radius = handleRadius * 1.2f
                    ),
                    radius = handleRadius,
                    center = Offset(currentX, centerY)
                )
                // Adds a small translucent white highlight, offset up and to the left of the knob
                // centre.
                drawCircle(
                    color = Color(0x88FFFFFF),
                    radius = handleRadius * 0.38f,
                    center = Offset(currentX - handleRadius * 0.22f, centerY - handleRadius * 0.28f)
                )
            }
        }
    }
}

// Maps a horizontal position inside the padded track to a timestamp in [0, durationMs].
internal fun timelineMsFromX(
    x: Float,
    width: Float,
    durationMs: Long,
    edgePadPx: Float
): Long {
    // Uses the same guards as the drawing code: the duration is at least 1ms, the width at least
    // 1px, and negative padding counts as 0.
    val safeDurationMs = durationMs.coerceAtLeast(1L)
    val safeWidth = width.coerceAtLeast(1f)
    val horizontalPadding = edgePadPx.coerceAtLeast(0f)
    val trackLeft = horizontalPadding
    // Keeps the right edge at least 1px past the left edge, so the division below never uses zero
    // or a negative width.
    val trackRight = (safeWidth - horizontalPadding).coerceAtLeast(trackLeft + 1f)
    val trackWidth = (trackRight - trackLeft).coerceAtLeast(1f)
    // For example, with width 300, padding 11 and x = 150, the ratio is 139 / 278 = 0.5, so a
    // 10000ms duration yields 5000. Any x inside the left padding clamps to 0.
    val ratio = ((x - trackLeft) / trackWidth).coerceIn(0f, 1f)
    // The product is truncated toward zero, then clamped again so float rounding cannot leave the
    // [0, duration] range.
    return (safeDurationMs.toFloat() * ratio).toLong().coerceIn(0L, safeDurationMs)
}

@Composable
private fun CacheDownloadProgressStrip(progress: Float?) {
    // A null progress draws an empty bar, and values outside [0, 1] are clamped.
    val actualProgress = progress?.coerceIn(0f, 1f) ?: 0f
    // The bar uses the same 36dp height as the unified strip, so switching stages does not change
    // the layout height.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
    ) {
        val horizontalPadding = 2.dp.toPx()
        val trackLeft = horizontalPadding
        val trackRight = (size.width - horizontalPadding).coerceAtLeast(trackLeft + 1f)
        val trackWidth = (trackRight - trackLeft).coerceAtLeast(1f)
        val trackTop = 0f
        val trackHeight = size.height

        // The dark gradient background is the same one SharedTimelineStrip uses for its dark base
        // track.
        drawRoundRect(
            brush = Brush.horizontalGradient(
                listOf(
                    Color(0xFF2C333A),
                    Color(0xFF353C44),
                    Color(0xFF2C333A)
                )
            ),
            topLeft = Offset(trackLeft, trackTop),
            size = Size(trackWidth, trackHeight),
            cornerRadius = CornerRadius(0f, 0f)
        )

        // The fill starts at the left edge with a width of trackWidth times progress. For example,
        // 0.25 on a 300px track gives a 75px fill, and zero draws no fill.
        if (actualProgress > 0f) {
            drawRoundRect(
                brush = Brush.horizontalGradient(
                    listOf(
                        Color(0xFF2EB7E0),
                        Color(0xFF38D49A)
                    )
                ),
                topLeft = Offset(trackLeft, trackTop),
                size = Size(trackWidth * actualProgress, trackHeight),
                cornerRadius = CornerRadius(0f, 0f)
            )
        }
    }
}
