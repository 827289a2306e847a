package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.ui.components.AmButtonVariant
import com.ixrotra.actionmoments.ui.components.KeyCapPalette
import com.ixrotra.actionmoments.ui.components.KeyCapSurface
import com.ixrotra.actionmoments.ui.components.paletteFor

// ── Skeu-style primitives ────────────────────────────────────────────────────

/**
 * Overlay-style play button for the map: dark semi-transparent background, white icon,
 * circular shape with a light border.
 */
@Composable
fun PlaybackOverlayButton(
    isPlaying: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
) {
    // Alpha is applied before background and border, so a disabled button dims as a whole to 42%
    // instead of only its icon.
    Box(
        modifier = modifier
            .size(size)
            .alpha(if (enabled) 1f else 0.42f)
            .background(Color(0x993C342D), CircleShape)
            .border(1.dp, Color(0xCCFFFFFF), CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The glyph scales with the button: at the default 56dp it is about 23.5dp.
        IconGlyph(
            isPlaying,
            Modifier.size(size * 0.42f),
            Color.White,
        )
    }
}

@Composable
fun UnifiedControlButton(
    label: String,
    active: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    emphasis: Boolean = false,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    // Primary controls use the shared accent button palette; selected segments use a light
    // blue-tinted palette.
    val palette = when {
        emphasis && enabled -> paletteFor(AmButtonVariant.Primary)
        // An active segment that is also emphasized but disabled falls through here, so it keeps
        // the selected look instead of the primary palette; emphasis wins only while enabled.
        active -> ActiveSegmentPalette
        else -> paletteFor(AmButtonVariant.Secondary)
    }
    KeyCapSurface(
        palette = palette,
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        minHeight = if (compact) 36.dp else 40.dp,
        contentPadding = PaddingValues(horizontal = if (compact) 6.dp else 10.dp, vertical = 4.dp),
    ) {
        // Compact mode uses the smaller 12sp text in the shorter 36dp key with less horizontal
        // padding.
        Text(
            text = label,
            color = palette.contentColor,
            fontSize = if (compact) 12.sp else 16.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * faceLight and faceDark are the key face colours (unselected and selected); the label text reads
 * contentColor from this palette, so the blue accent applies to both.
 */
private val ActiveSegmentPalette = KeyCapPalette(
    faceLight = Color(0xFFE2EDF8),
    faceDark = Color(0xFF8EAFC9),
    contentColor = AccentBlue,
)

/**
 * Section header: 3dp blue bar + 14sp bold title. Optionally add a secondary caption and
 * trailing action.
 *
 * @param trailing Optional trailing slot for actions, while this component still owns shared
 * padding and title rhythm.
 */
@Composable
fun SectionLabel(
    title: String,
    subTitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 4.dp, vertical = 6.dp)
    ) {
        // Weight 1f lets the title group take the leftover width, so the trailing slot keeps its
        // natural size at the end instead of being pushed off.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.weight(1f)
        ) {
            Box(
                Modifier
                    .width(3.dp)
                    .height(16.dp)
                    .background(AccentBlue, RoundedCornerShape(2.dp))
            )
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
            if (subTitle != null) {
                // The caption takes the remaining width inside the title group and ellipsizes on
                // one line, so a long caption never squeezes the title or the bar.
                Text(
                    subTitle,
                    fontSize = 11.sp,
                    color = TextSecond,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
            }
        }
        if (trailing != null) {
            Box(modifier = Modifier.padding(end = 6.dp), contentAlignment = Alignment.Center) { trailing() }
        }
    }
}
