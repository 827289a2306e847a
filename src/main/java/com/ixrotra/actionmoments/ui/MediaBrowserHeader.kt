/*
 * Builds a dark header for a media browser screen: a title column with optional supporting text
 * beside a round dismiss button, then an optional horizontally scrolling filter strip, an optional
 * actions area, and a closing divider. The filter and action slots are caller lambdas.
 * MediaBrowserActionButton and MediaBrowserFilterChip each pick a KeyCapPalette from their
 * arguments and pass it, with size, corner and padding values, to KeyCapSurface, which draws a
 * single-line, ellipsized label. Nothing here holds state: text, enabled and selected flags and
 * click handlers all come from the caller on each recomposition.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixrotra.actionmoments.ui.components.KeyCapPalette
import com.ixrotra.actionmoments.ui.components.KeyCapSurface

/**
 * Each optional slot is drawn only when it is non-null, so a missing filterContent or
 * actionsContent takes no padding or space and the header gets shorter. The modifier argument
 * applies only to the outer Column.
 */
@Composable
fun MediaBrowserHeader(
    title: String,
    onDismiss: () -> Unit,
    supportingText: String? = null,
    dismissEnabled: Boolean = true,
    filterContent: @Composable (RowScope.() -> Unit)? = null,
    actionsContent: @Composable (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFF151A22))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // weight(1f) gives the text column all the width left after the 32dp dismiss button
            // and the 12dp gap, so a long title wraps instead of pushing the button out of the
            // row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = title,
                    color = Color(0xFFF7FAFD),
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 25.sp
                )
                // Null, empty or whitespace-only supporting text draws nothing. spacedBy then adds
                // no 6dp gap under the title, because spacing only goes between children that are
                // present.
                supportingText
                    ?.takeIf { it.isNotBlank() }
                    ?.let {
                        Text(
                            text = it,
                            color = Color(0xFFE2E8F0),
                            fontSize = 13.sp,
                            lineHeight = 18.sp
                        )
                    }
            }
            // dismissEnabled only dims the button and blocks taps. The button keeps its 32dp slot
            // either way, so the title layout does not shift.
            MediaBrowserDismissButton(
                enabled = dismissEnabled,
                onClick = onDismiss
            )
        }
        // The rounded, bordered box only frames the strip. The inner Row scrolls sideways, so a
        // set of chips wider than the screen can still be reached.
        filterContent?.let { filters ->
            Box(
                modifier = Modifier
                    .padding(horizontal = 14.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFF202733))
                    .border(1.dp, Color(0xFF3A4555), RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // The caller's lambda is passed straight in as the Row content, so filter children
                // run in this RowScope and are spaced 10dp apart and centred vertically.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    content = filters
                )
            }
        }
        actionsContent?.let { actions ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                actions()
            }
        }
        // The divider is always drawn, whichever slots are present, and marks the bottom edge of
        // the header.
        HorizontalDivider(color = Color(0xFF2B3441))
    }
}

/**
 * When the button is disabled, alpha 0.45 fades the whole circle, including its fill, border and
 * icon. clickable(enabled = false) then ignores taps. The icon has a null contentDescription, so
 * it gives no spoken label of its own.
 */
@Composable
private fun MediaBrowserDismissButton(
    enabled: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(32.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .background(Color(0x7A12161C), CircleShape)
            .border(1.dp, Color(0x33FFFFFF), CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Outlined.KeyboardArrowUp,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFF2F4F7)
        )
    }
}

@Composable
fun MediaBrowserActionButton(
    label: String,
    enabled: Boolean,
    style: MediaBrowserActionStyle,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only Primary switches palette on enabled. Secondary and Quiet keep the same palette when
    // disabled and show that state through the label colour below and the enabled flag passed to
    // KeyCapSurface.
    val palette = when (style) {
        MediaBrowserActionStyle.Primary -> {
            if (enabled) {
                KeyCapPalette(
                    faceLight = SelectCtaTop.copy(alpha = 0.96f),
                    faceDark = SelectCtaBottom,
                    contentColor = Color.White,
                    selectedContentColor = Color.White,
                    borderColor = SelectCtaBorder
                )
            } else {
                KeyCapPalette(
                    faceLight = Color(0xFF313D4A),
                    faceDark = Color(0xFF313D4A),
                    contentColor = Color(0xFFAEB8C4),
                    selectedContentColor = Color(0xFFAEB8C4),
                    borderColor = Color(0xFF465362)
                )
            }
        }
        MediaBrowserActionStyle.Secondary -> {
            KeyCapPalette(
                faceLight = Color(0xFF212A36),
                faceDark = Color(0xFF2A3542),
                contentColor = Color(0xFFF0F4F8),
                selectedContentColor = Color(0xFFF0F4F8),
                borderColor = Color(0xFF5D6A79)
            )
        }
        MediaBrowserActionStyle.Quiet -> {
            KeyCapPalette(
                faceLight = Color(0x14000000),
                faceDark = Color(0x22000000),
                contentColor = Color(0xFFF4F7FB),
                selectedContentColor = Color(0xFFF4F7FB),
                borderColor = Color(0xFF4A5664)
            )
        }
    }
    // For example, Primary and enabled gives true, Primary and disabled gives false, and Secondary
    // or Quiet always give false, so only an active Primary button is drawn as selected.
    val selected = style == MediaBrowserActionStyle.Primary && enabled
    // Size drops from Primary to Quiet: 42, 38 and 34dp minimum height. Quiet also gets tighter
    // padding (12 by 5dp instead of 14 by 8dp) and 12sp text instead of 13sp.
    KeyCapSurface(
        palette = palette,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        selected = selected,
        minHeight = when (style) {
            MediaBrowserActionStyle.Primary -> 42.dp
            MediaBrowserActionStyle.Secondary -> 38.dp
            MediaBrowserActionStyle.Quiet -> 34.dp
        },
        cornerRadius = when (style) {
            MediaBrowserActionStyle.Primary -> 14.dp
            MediaBrowserActionStyle.Secondary -> 19.dp
            MediaBrowserActionStyle.Quiet -> 18.dp
        },
        contentPadding = if (style == MediaBrowserActionStyle.Quiet) {
            PaddingValues(horizontal = 12.dp, vertical = 5.dp)
        } else {
            PaddingValues(horizontal = 14.dp, vertical = 8.dp)
        }
    ) {
        Text(
            text = label,
            color = when {
                !enabled && style == MediaBrowserActionStyle.Primary -> Color(0xFFAEB8C4)
                !enabled -> Color(0xFF8D98A6)
                selected -> palette.selectedContentColor
                else -> palette.contentColor
            },
            fontSize = if (style == MediaBrowserActionStyle.Quiet) 12.sp else 13.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * The chip has no enabled parameter and passes none to KeyCapSurface, so whether it can be clicked
 * depends on KeyCapSurface's default.
 */
@Composable
fun MediaBrowserFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // In both palettes, contentColor and selectedContentColor are the same. The label colour below
    // is therefore white whenever selected and light grey otherwise.
    val palette = if (selected) {
        KeyCapPalette(
            faceLight = Color(0xFF38597B),
            faceDark = AccentBlue,
            contentColor = Color.White,
            selectedContentColor = Color.White,
            borderColor = AccentBlue.copy(alpha = 0.55f)
        )
    } else {
        KeyCapPalette(
            faceLight = Color(0xFF212A36),
            faceDark = Color(0xFF2A3542),
            contentColor = Color(0xFFF0F4F8),
            selectedContentColor = Color(0xFFF0F4F8),
            borderColor = Color(0xFF4A5664)
        )
    }
    // The 36dp minimum height and 12dp corners stay fixed. Only the palette and the selected flag
    // change with the chip's state.
    KeyCapSurface(
        palette = palette,
        modifier = modifier,
        minHeight = 36.dp,
        selected = selected,
        onClick = onClick,
        cornerRadius = 12.dp,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 7.dp)
    ) {
        Text(
            text = label,
            color = if (selected) palette.selectedContentColor else palette.contentColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
