/*
 * Draws one clip row of a list in Jetpack Compose. PlayRow lays out, left to right, a round
 * play/pause button, a column with the time label and its annotations above the reason tags, a
 * fixed-size star rating, and a trailing checkbox or action control. Everything is stateless: the
 * caller passes the flags, progress and reason ids, and each tap goes back out through the
 * callbacks. The reason ids resolve to labels and colour families through ClipReasonLabels, and
 * reasonTagColors turns the family and the selection into the chip's gradient, border and text
 * colours.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.model.ClipReasonLabels

/**
 * Round button whose look has three inputs. isActive swaps the gradient, border and glyph colour.
 * isPlaying picks the pause bars over the play triangle. enabled=false dims the whole button to
 * 42% opacity and makes clickable ignore taps, but the button is still drawn and keeps its place
 * in the row.
 */
@Composable
fun PlayPauseButton(
    isPlaying: Boolean,
    isActive: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    size: androidx.compose.ui.unit.Dp = 42.dp
) {
    // The active state gets its own gradient and border colour. Inactive buttons use the shared
    // BtnTop/BtnBottom and CardEdge values.
    val bg = if (isActive) {
        Brush.verticalGradient(listOf(Color(0xFF4A8EC2), Color(0xFF1F5F8A)))
    } else {
        Brush.verticalGradient(listOf(BtnTop, BtnBottom))
    }
    Box(
        modifier = Modifier
            .size(size)
            .alpha(if (enabled) 1f else 0.42f)
            .background(bg, CircleShape)
            .border(1.dp, if (isActive) Color(0xFF1A4F73) else CardEdge, CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Pause bars appear while isPlaying is true and the play triangle otherwise, so the glyph
        // always shows what a tap will do next.
        IconGlyph(
            isPause = isPlaying,
            modifier = Modifier.size(18.dp),
            color = if (isActive) Color.White else TextPrimary
        )
    }
}

/**
 * Draws the glyph inside whatever size the modifier gives the canvas, because every coordinate is
 * a fraction of width and height. The Canvas has no size of its own, so callers must size it;
 * PlayPauseButton uses 18dp.
 */
@Composable
fun IconGlyph(isPause: Boolean, modifier: Modifier, color: Color) {
    Canvas(modifier = modifier) {
        if (isPause) {
            val w = size.width
            val h = size.height
            // Two bars plus the gap fill 62% of the width, and x splits the rest evenly. At 18dp:
            // barW=4.32, gap=2.52, x=(18-8.64-2.52)/2=3.42. The second bar starts at 10.26 and
            // ends at 14.58, which leaves 3.42 on the right as well.
            val barW = w * 0.24f
            val gap = w * 0.14f
            val x = (w - barW * 2 - gap) / 2f
            // Each bar runs from 12% to 88% of the height. A corner radius of half the bar width
            // makes the ends fully round.
            drawRoundRect(color = color, topLeft = Offset(x, h * 0.12f), size = Size(barW, h * 0.76f), cornerRadius = CornerRadius(barW / 2f, barW / 2f))
            drawRoundRect(color = color, topLeft = Offset(x + barW + gap, h * 0.12f), size = Size(barW, h * 0.76f), cornerRadius = CornerRadius(barW / 2f, barW / 2f))
        } else {
            val w = size.width
            val h = size.height
            // The triangle's left edge sits at 30% of the width, and its tip reaches 82%. The
            // centroid x is (0.30+0.30+0.82)/3 ≈ 0.47, so the shape looks centred even though the
            // points are not symmetric.
            val p = Path().apply {
                moveTo(w * 0.30f, h * 0.16f)
                lineTo(w * 0.30f, h * 0.84f)
                lineTo(w * 0.82f, h * 0.50f)
                close()
            }
            drawPath(path = p, color = color)
        }
    }
}

/**
 * One row for a clip. Taps on the button, the primary reason chip, the checkbox and the action
 * control each go to their own callback. A null progress hides the playback fill. isNearMiss only
 * changes the row colours, and isActive overrides it.
 */
@Composable
fun PlayRow(
    isActive: Boolean,
    isPlaying: Boolean,
    progress: Float?,
    timeLabel: String,
    reason: String,
    secondaryReasons: List<String>,
    confidence: Float,
    reasonSelected: Boolean,
    onReasonClick: () -> Unit,
    showCheck: Boolean,
    checked: Boolean,
    previewAudioBadgeState: PreviewAudioBadgeState? = null,
    playbackEnabled: Boolean = true,
    onPlayPause: () -> Unit,
    onCheckedChange: (Boolean) -> Unit,
    actionLabel: String? = null,
    onActionClick: (() -> Unit)? = null,
    templateBonus: Int = 0,
    aiBonus: Int = 0,
    isNearMiss: Boolean = false
) {
    // Clamped so a value outside 0..1 cannot push the fill past either edge; 1.3 draws as full and
    // -0.2 as empty.
    val safeProgress = progress?.coerceIn(0f, 1f)
    val recommendationLevel = ClipRecommendationLevel.fromConfidence(confidence)
    // isActive is checked first, so a clip that is both active and a near miss uses the active
    // fill and border.
    val rowFill = if (isActive) {
        Color(0xFFE5EFF7)
    } else if (isNearMiss) {
        Color(0xFFF1E9DA)
    } else {
        Color(0xFFF4F5F6)
    }
    val rowBorder = if (isActive) {
        Color(0xFF8BBBD8)
    } else if (isNearMiss) {
        Color(0xFFC7923E)
    } else {
        Color(0xFFCDCFD2)
    }

    // The clip here keeps the progress fill inside the rounded corners. The border is drawn on
    // top, so the fill never covers the outline.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(rowFill, RoundedCornerShape(12.dp))
            .border(1.dp, rowBorder, RoundedCornerShape(12.dp))
    ) {
        if (safeProgress != null) {
            // matchParentSize lets the fill follow the row's measured size without changing that
            // size. For example, with progress 0.25 in a 300dp row the offset is 300×(0.25-1) =
            // -225dp, so 75dp of fill shows at the left.
            BoxWithConstraints(
                modifier = Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(12.dp))
            ) {
                // Shift the fill left so only the played fraction stays visible
                Box(
                    modifier = Modifier
                        .offset(x = maxWidth * (safeProgress - 1f))
                        .fillMaxSize()
                        .background(Color(0x6A4FA86C))
                )
            }
        }

        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                PlayPauseButton(
                    isPlaying = isPlaying,
                    isActive = isActive,
                    enabled = playbackEnabled,
                    onClick = onPlayPause
                )

                // weight(1f) gives this column whatever width is left after the fixed parts: the
                // 42dp button, the 58dp star column and the 14dp trailing slot.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = timeLabel,
                            color = TextPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The audio badge appears only when the caller passes a state; the default
                        // null leaves it out.
                        if (previewAudioBadgeState != null) {
                            PreviewAudioBadge(state = previewAudioBadgeState, size = 20.dp)
                        }
                        // The brackets appear only if at least one bonus is nonzero, and a zero
                        // bonus is left out. With templateBonus=2 and aiBonus=-1 the row shows
                        // "(", the template text, ",", "AI-1", ")". A positive AI bonus gets an
                        // explicit "+", while a negative one already carries its minus sign.
                        if (templateBonus != 0 || aiBonus != 0) {
                            Text("(", color = TextSecond, fontSize = 10.sp)
                            if (templateBonus != 0) {
                                Text(
                                    stringResource(R.string.clip_template_bonus, templateBonus),
                                    color = if (templateBonus > 0) AccentGreen else AccentOrange,
                                    fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                                    maxLines = 1
                                )
                            }
                            // The comma appears only when both bonuses are shown.
                            if (templateBonus != 0 && aiBonus != 0) {
                                Text(",", color = TextSecond, fontSize = 10.sp)
                            }
                            if (aiBonus != 0) {
                                Text(
                                    "AI${if (aiBonus > 0) "+" else ""}$aiBonus",
                                    color = if (aiBonus > 0) AccentBlue else AccentOrange,
                                    fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                                    maxLines = 1
                                )
                            }
                            Text(")", color = TextSecond, fontSize = 10.sp)
                        }
                    }
                    // Shows the primary reason as a clickable chip, followed by the secondary
                    // reasons as plain text.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        ReasonTagChip(reason, reasonSelected, onReasonClick)
                        if (secondaryReasons.isNotEmpty()) {
                            Spacer(modifier = Modifier.width(6.dp))
                            // At most two secondary reasons are shown, with a dot only between
                            // them. For ["a","b","c"] the row reads "a · b" and "c" is dropped.
                            // Before the first one there is 8dp in total: the 6dp spacer plus the
                            // row's 2dp spacing.
                            secondaryReasons.take(2).forEachIndexed { index, tag ->
                                if (index > 0) {
                                    Text(
                                        "·",
                                        color = TagGrayText.copy(alpha = 0.62f),
                                        fontSize = 10.sp,
                                        modifier = Modifier.padding(horizontal = 0.dp)
                                    )
                                }
                                PassiveReasonTag(tag)
                            }
                        }
                    }
                }
                // A fixed 58×42dp box keeps the stars in the same place on every row. Its height
                // matches the default 42dp button size.
                Column(
                    modifier = Modifier
                        .width(58.dp)
                        .height(42.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The number of filled stars comes from the level derived from confidence
                    // above.
                    RecommendationStars(recommendationLevel)
                }
                // The trailing slot shows exactly one thing. showCheck wins first. Otherwise the
                // arrow control appears only when both actionLabel and onActionClick are non-null.
                if (showCheck) {
                    Checkbox(
                        checked = checked,
                        onCheckedChange = onCheckedChange,
                        modifier = Modifier.size(14.dp)
                    )
                } else if (actionLabel != null && onActionClick != null) {
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .clickable(onClick = onActionClick),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("↑", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                } else {
                    // An empty 14dp spacer keeps the trailing slot's width, so the stars line up
                    // across rows with and without a control.
                    Spacer(modifier = Modifier.width(14.dp))
                }
            }
        }
    }
}

/**
 * Round audio-state badge. DENOISE_OFF uses the light colour set, while MUTED and DENOISE_ON share
 * the dark one. The icon is 12dp when the badge is at least 20dp and 62% of the badge otherwise; a
 * 16dp badge gets a 9.92dp icon. PlayRow passes 20dp, so its icon is 12dp.
 */
@Composable
private fun PreviewAudioBadge(
    state: PreviewAudioBadgeState,
    size: androidx.compose.ui.unit.Dp
) {
    val isOn = state != PreviewAudioBadgeState.DENOISE_OFF
    val bg = Color(if (isOn) 0xFF242C35 else 0xFFF0F3F6)
    val border = Color(if (isOn) 0xFF78869A else 0xFFD2D8E0)
    val tint = Color(if (isOn) 0xFFF2F4F7 else 0xFF667485)
    val iconSize = if (size >= 20.dp) 12.dp else size * 0.62f
    Box(
        modifier = Modifier
            .size(size)
            .background(bg, CircleShape)
            .border(1.dp, border, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // MUTED shows a speaker-off icon. Both denoise states share the equaliser icon and differ
        // in colours, content description and the extra stroke below.
        when (state) {
            PreviewAudioBadgeState.MUTED -> {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.VolumeOff,
                    contentDescription = stringResource(R.string.cd_muted),
                    modifier = Modifier.size(iconSize),
                    tint = tint
                )
            }
            PreviewAudioBadgeState.DENOISE_ON,
            PreviewAudioBadgeState.DENOISE_OFF -> {
                Icon(
                    imageVector = Icons.Outlined.GraphicEq,
                    contentDescription = if (state == PreviewAudioBadgeState.DENOISE_ON) stringResource(R.string.cd_basic_denoise_on) else stringResource(R.string.cd_basic_denoise_off),
                    modifier = Modifier.size(iconSize),
                    tint = tint
                )
                if (state == PreviewAudioBadgeState.DENOISE_ON) {
                    // The Box stacks its children, so this canvas is drawn centred on top of the
                    // equaliser icon at the same size.
                    Canvas(modifier = Modifier.size(iconSize)) {
                        // Inside the lambda, a bare size would mean the badge's Dp parameter,
                        // because the parameter wins over the DrawScope member; this.size gets the
                        // canvas's pixel size instead. The stroke runs from the lower left to the
                        // upper right, and its width is 12% of the smaller side, 1.44dp for a 12dp
                        // icon.
                        val canvasSize = this.size
                        drawLine(
                            color = tint,
                            start = Offset(canvasSize.width * 0.18f, canvasSize.height * 0.82f),
                            end = Offset(canvasSize.width * 0.82f, canvasSize.height * 0.18f),
                            strokeWidth = canvasSize.minDimension * 0.12f,
                            cap = StrokeCap.Round
                        )
                    }
                }
            }
        }
    }
}

/**
 * Always draws three stars and fills the first level.activeStars of them; an activeStars of 2
 * fills stars 0 and 1 and leaves star 2 outlined. Only the first star has a content description,
 * so a screen reader announces the level once rather than once per star.
 */
@Composable
private fun RecommendationStars(level: ClipRecommendationLevel) {
    Row(
        modifier = Modifier.wrapContentWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(1.dp)
    ) {
        repeat(3) { index ->
            val active = index < level.activeStars
            Icon(
                imageVector = if (active) Icons.Filled.Star else Icons.Outlined.StarOutline,
                contentDescription = if (index == 0) stringResource(level.contentDescriptionRes) else null,
                modifier = Modifier.size(13.dp),
                tint = if (active) Color(0xFFD49B2A) else Color(0xFFB7BEC8)
            )
        }
    }
}

/**
 * Non-clickable secondary reason label. It uses the same label lookup as the chip, with smaller,
 * lighter, single-line text that ends in an ellipsis when cut.
 */
@Composable
private fun PassiveReasonTag(
    reasonId: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = stringResource(ClipReasonLabels.labelResFor(reasonId)),
        modifier = modifier,
        color = TagGrayText.copy(alpha = 0.88f),
        fontSize = 10.sp,
        fontWeight = FontWeight.Normal,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/**
 * Primary reason shown as a pill. A 999dp radius is more than half of any chip height, so the ends
 * are always fully round. Padding comes after clickable, so the padded area is part of the tap
 * target, and the background and border cover it too.
 */
@Composable
private fun ReasonTagChip(
    reasonId: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = reasonTagColors(reasonId, selected)
    Box(
        modifier = modifier
            .wrapContentWidth()
            .background(
                Brush.verticalGradient(listOf(colors.top, colors.bottom)),
                RoundedCornerShape(999.dp)
            )
            .border(1.dp, colors.border, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = stringResource(ClipReasonLabels.labelResFor(reasonId)),
            color = colors.text,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Every unselected chip gets the same neutral colours, whatever its reason. Only a selected chip
 * is coloured by the reason's family from ClipReasonLabels.
 */
private fun reasonTagColors(reasonId: String, selected: Boolean): TagChipColors {
    if (!selected) {
        return TagChipColors(
            top = Color(0xF7F2EEE7),
            bottom = Color(0xF1E8E1D8),
            border = TagGrayBorder.copy(alpha = 0.82f),
            text = TagGrayText.copy(alpha = 0.92f),
        )
    }
    // The when is used as an expression with no else branch, so it must cover every family. A new
    // family will not compile until it gets a branch here.
    return when (ClipReasonLabels.colorFamilyFor(reasonId)) {
        ClipReasonLabels.ColorFamily.SCENE -> TagChipColors(
            top = Color(0xFFF0F6FB),
            bottom = Color(0xFFE6F0F8),
            border = Color(0xFFA9C3D8),
            text = Color(0xFF356B98),
        )
        ClipReasonLabels.ColorFamily.MOTION -> TagChipColors(
            top = Color(0xFFFAF1E8),
            bottom = Color(0xFFF3E4D5),
            border = Color(0xFFD4B291),
            text = Color(0xFF91603C),
        )
        ClipReasonLabels.ColorFamily.CAMERA -> TagChipColors(
            top = Color(0xFFEAF2F7),
            bottom = Color(0xFFDCE7EF),
            border = Color(0xFFAFC2D3),
            text = Color(0xFF51697E),
        )
        ClipReasonLabels.ColorFamily.POSITION -> TagChipColors(
            top = Color(0xFFF3EFEA),
            bottom = Color(0xFFE7E0D8),
            border = Color(0xFFC2B3A2),
            text = Color(0xFF6E5B49),
        )
        ClipReasonLabels.ColorFamily.AUDIO -> TagChipColors(
            top = Color(0xFFF2F5EA),
            bottom = Color(0xFFE5EAD8),
            border = Color(0xFFB8C3A0),
            text = Color(0xFF5E6E40),
        )
        ClipReasonLabels.ColorFamily.STAGE_EARLY -> TagChipColors(
            top = Color(0xFFEEF6F0),
            bottom = Color(0xFFE1EDDF),
            border = Color(0xFFAECCB4),
            text = Color(0xFF467255),
        )
        ClipReasonLabels.ColorFamily.STAGE_MID -> TagChipColors(
            top = Color(0xFFF6F1E4),
            bottom = Color(0xFFECE3CC),
            border = Color(0xFFD0C090),
            text = Color(0xFF7B6B38),
        )
        ClipReasonLabels.ColorFamily.STAGE_LATE -> TagChipColors(
            top = Color(0xFFF2E8F8),
            bottom = Color(0xFFE0D0EE),
            border = Color(0xFFBFA1D7),
            text = Color(0xFF6E4A8E),
        )
        // OTHER is the only family whose text uses the shared AccentBlue value instead of a colour
        // defined in this function.
        ClipReasonLabels.ColorFamily.OTHER -> TagChipColors(
            top = Color(0xFFEAF1F6),
            bottom = Color(0xFFD9E5EE),
            border = Color(0xFFACC4D6),
            text = AccentBlue,
        )
    }
}
