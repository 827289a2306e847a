/*
 * Shared colour and size tokens for the app's Compose UI, plus light and dark Material 3 colour
 * schemes. The light scheme draws on these tokens, while the dark scheme sets its own literal
 * colours.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val BgLight = Color(0xFFE3E5E7)
val BgDark = Color(0xFFDDD8D0)
val CardEdge = Color(0xFFC4BDB4)
/**
 * 0x55 shl 24 gives 0x55000000, which is black at alpha 0x55 (85 of 255, about a third opaque).
 */
val CardShadow = Color(0x55 shl 24)

val AccentBlue = Color(0xFF2A6496)
val AccentGreen = Color(0xFF2E8B57)
val AccentOrange = Color(0xFFBF5520)

val TextPrimary = Color(0xFF2C2825)
val TextSecond = Color(0xFF6B6460)

val BtnTop = Color(0xFFF4F0EC)
val BtnBottom = Color(0xFFC8C2BB)

val ActiveBg1 = Color(0xFFDEEDF9)
val ActiveBg2 = Color(0xFFCEE0F0)

val PortraitPreviewHeight = 420.dp

val TagGrayTop = Color(0xFFE5E1DB)
val TagGrayBottom = Color(0xFFD4CEC7)
val TagGrayBorder = Color(0xFFB9B1A8)
val TagGrayText = Color(0xFF7A736E)

/**
 * A green call-to-action gradient whose bottom stop is the same colour as AccentGreen.
 */
val SelectCtaTop = Color(0xFF4FA86C)
val SelectCtaBottom = Color(0xFF2E8B57)
val SelectCtaBorder = Color(0xFF246D44)

/**
 * BgLight serves as both background and surface, and CardEdge is reused as the outline. Roles not
 * listed here keep the lightColorScheme defaults.
 */
val AppScheme: ColorScheme = lightColorScheme(
    primary = AccentBlue,
    onPrimary = Color.White,
    background = BgLight,
    onBackground = TextPrimary,
    surface = BgLight,
    onSurface = TextPrimary,
    outline = CardEdge
)

/**
 * This scheme uses none of the tokens above. Roles not listed here keep the darkColorScheme
 * defaults.
 */
val AppDarkScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFF6FA8D0),
    onPrimary = Color(0xFF0F1B27),
    background = Color(0xFF161412),
    onBackground = Color(0xFFE9E4DD),
    surface = Color(0xFF221F1B),
    onSurface = Color(0xFFE9E4DD),
    outline = Color(0xFF4A4640)
)
