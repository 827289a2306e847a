/*
 * Draws the app's brand banner in two layouts: a flat horizontal row for landscape, and a narrow
 * column for portrait that holds a decorated card turned sideways. Both layouts show the app name
 * through BrandNameLabel with an optional PRO badge, a warning mark when a crash log exists, an
 * extra subtitle only when its string is non-blank, the workspace subtitle and a settings gear.
 * The portrait path nests BrandBannerContent inside PromoFlagSurface, which paints the gradient
 * card and its trim before the content. The compact flag passed down selects the smaller size and
 * spacing values at each level.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.R

/**
 * showProBadge defaults to isPro, and only showProBadge reaches the label, so a caller can pass it
 * explicitly to decide whether the badge appears. SpaceBetween pushes the brand column to the
 * start edge and the settings gear to the end edge.
 */
@Composable
fun LandscapeBrandBanner(
    hasCrashLog: Boolean,
    isPro: Boolean,
    showProBadge: Boolean = isPro,
    onOpenSettings: () -> Unit,
    onOpenDiagnostics: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                BrandNameLabel(
                    baseName = stringResource(R.string.app_name),
                    showProBadge = showProBadge,
                    textColor = TextPrimary,
                    fontSize = 18.sp
                )
                // The mark always appears when a crash log exists, but it is clickable only when
                // onOpenDiagnostics is non-null, so with a null handler it is a passive indicator.
                if (hasCrashLog) {
                    Text(
                        "⚠",
                        color = Color(0xFFD67C2D),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        modifier = Modifier.clickable(enabled = onOpenDiagnostics != null) {
                            onOpenDiagnostics?.invoke()
                        }
                    )
                }
                val subtitle = stringResource(R.string.app_name_en)
                // A blank resource adds no Text, so spacedBy inserts no 8.dp gap for an empty
                // slot.
                if (subtitle.isNotBlank()) {
                    Text(
                        subtitle,
                        color = TextSecond,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
            }
            // Limited to one line and cut with an ellipsis, so a long translation cannot make the
            // banner taller.
            Text(
                stringResource(R.string.workspace_subtitle),
                color = TextSecond,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SettingsButton(onOpenSettings)
        }
    }
}

/**
 * Fixed to 88.dp wide and PortraitPreviewHeight tall so the banner fills a side column beside a
 * preview of the same height.
 */
@Composable
fun PortraitBrandBanner(
    hasCrashLog: Boolean,
    isPro: Boolean,
    showProBadge: Boolean = isPro,
    onOpenSettings: () -> Unit,
    onOpenDiagnostics: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The Box is 88.dp wide, and the rotated flag's visual footprint is 74.dp wide, so it leaves
    // 7.dp on each side when centered.
    Box(
        modifier = modifier
            .width(88.dp)
            .height(PortraitPreviewHeight),
        contentAlignment = Alignment.Center
    ) {
        SettingsButton(
            onOpenSettings,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 4.dp)
        )
        // Rotating by -90 degrees turns the flag sideways, so its width is set to the container's
        // height and its height of 74.dp fits inside the 88.dp-wide column. Rotation does not
        // change the measured layout size, so the flag is laid out as PortraitPreviewHeight wide
        // before it is turned.
        PromoFlagSurface(
            modifier = Modifier
                .rotate(-90f)
                .requiredWidth(PortraitPreviewHeight)
                .height(74.dp)
        ) {
            // compact = true selects the smaller values throughout, for example 18.sp instead of
            // 22.sp for the name and two subtitle lines instead of one.
            BrandBannerContent(
                hasCrashLog = hasCrashLog,
                showProBadge = showProBadge,
                compact = true,
                onOpenDiagnostics = onOpenDiagnostics
            )
        }
    }
}

@Composable
private fun PromoFlagSurface(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // Opposite corners share a radius, 22.dp on top-start and bottom-end and 12.dp on the other
    // two, which gives the card its skewed, flag-like outline.
    val shape = RoundedCornerShape(
        topStart = 22.dp,
        topEnd = 12.dp,
        bottomEnd = 22.dp,
        bottomStart = 12.dp
    )
    // The background and border come before padding, so they cover the full card while children
    // are inset by 18.dp horizontally and 14.dp vertically.
    Box(
        modifier = modifier
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color(0xFF18384A),
                        Color(0xFF2B6175),
                        Color(0xFFC5653B)
                    )
                ),
                shape = shape
            )
            .border(1.dp, Color(0x55FFF2E2), shape)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // matchParentSize sizes this layer from the Box without taking part in its measurement, so
        // the faint inner outline follows whatever size the content produces.
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(6.dp)
                .border(1.dp, Color(0x18FFFFFF), RoundedCornerShape(16.dp))
        )
        // The 999.dp radius exceeds half of the 4.dp height, so the bar is drawn as a fully
        // rounded pill at the top-end corner.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .width(72.dp)
                .height(4.dp)
                .background(Color(0x33FFFFFF), RoundedCornerShape(999.dp))
        )
        // Content is placed last, so it draws over the outline and the bar.
        content()
    }
}

/**
 * The BoxScope receiver lets the watermark and the row call align against PromoFlagSurface's Box.
 * The crash-mark behavior matches the landscape banner: it is visible when hasCrashLog is true and
 * tappable only with a non-null handler.
 */
@Composable
private fun BoxScope.BrandBannerContent(
    hasCrashLog: Boolean,
    showProBadge: Boolean,
    compact: Boolean,
    onOpenDiagnostics: (() -> Unit)? = null
) {
    // This is a low-alpha watermark, offset 10.dp right and 12.dp down from the bottom-end corner,
    // so part of it runs past the card's edge.
    Text(
        text = "ACTION MOMENTS",
        color = Color(0x14FFFFFF),
        fontSize = if (compact) 34.sp else 42.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .offset(x = 10.dp, y = 12.dp)
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .align(Alignment.CenterStart),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the column the row's remaining width, which bounds the subtitle so that
        // maxLines and the ellipsis can take effect.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 5.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                BrandNameLabel(
                    baseName = stringResource(R.string.app_name),
                    showProBadge = showProBadge,
                    textColor = Color.White,
                    fontSize = if (compact) 18.sp else 22.sp
                )
                if (hasCrashLog) {
                    Text(
                        "⚠",
                        color = Color(0xFFFFD08A),
                        fontSize = if (compact) 13.sp else 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        modifier = Modifier.clickable(enabled = onOpenDiagnostics != null) {
                            onOpenDiagnostics?.invoke()
                        }
                    )
                }
                val subtitle = stringResource(R.string.app_name_en)
                if (subtitle.isNotBlank()) {
                    Text(
                        subtitle,
                        color = Color(0xFFE0EEF6),
                        fontSize = if (compact) 12.sp else 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.6.sp,
                        maxLines = 1
                    )
                }
            }
            // In compact mode the narrow flag allows two lines with a 13.sp line height before
            // ellipsizing, instead of cutting to one line.
            Text(
                stringResource(R.string.workspace_subtitle),
                color = Color(0xFFF3E7DA),
                fontSize = if (compact) 10.sp else 12.sp,
                lineHeight = if (compact) 13.sp else 16.sp,
                maxLines = if (compact) 2 else 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * The badge size follows the name's font size: 18.sp in the landscape banner and the compact flag
 * gives a compact badge, while 22.sp in the full flag gives the larger one.
 */
@Composable
private fun BrandNameLabel(
    baseName: String,
    showProBadge: Boolean,
    textColor: Color,
    fontSize: androidx.compose.ui.unit.TextUnit
) {
    // Top alignment keeps the badge level with the top of the name rather than centered against
    // its taller line.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = baseName,
            color = textColor,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        if (showProBadge) {
            ProBadge(compact = fontSize <= 18.sp)
        }
    }
}

@Composable
fun ProBadge(compact: Boolean, modifier: Modifier = Modifier) {
    // compact shrinks every dimension together: the corner radius goes from 6.dp to 5.dp, the
    // padding from 7/2.dp to 6/1.dp and the text from 10.sp to 9.sp.
    Box(
        modifier = modifier
            .background(
                Color(0xFFFF8A2A),
                RoundedCornerShape(if (compact) 5.dp else 6.dp)
            )
            .padding(
                horizontal = if (compact) 6.dp else 7.dp,
                vertical = if (compact) 1.dp else 2.dp
            ),
        contentAlignment = Alignment.Center
    ) {
        // A monospaced face with 1.sp letter spacing keeps the three letters evenly spread at both
        // sizes.
        Text(
            text = "PRO",
            color = Color.White,
            fontSize = if (compact) 9.sp else 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp,
            maxLines = 1
        )
    }
}

@Composable
private fun SettingsButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The button is fixed at 28.dp, with a 16.dp icon inside. The settings_title string serves as
    // the icon's accessibility label.
    IconButton(
        onClick = onClick,
        modifier = modifier.size(28.dp)
    ) {
        // Gear icon
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Default.Settings,
            contentDescription = stringResource(R.string.settings_title),
            tint = TextSecond,
            modifier = Modifier.size(16.dp)
        )
    }
}
