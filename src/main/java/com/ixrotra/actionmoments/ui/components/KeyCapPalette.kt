package com.ixrotra.actionmoments.ui.components

import androidx.compose.ui.graphics.Color

/**
 * 键帽按钮调色板。
 *
 * - [faceLight]：未选中状态下的键帽表面颜色。
 * - [faceDark]：选中状态下的键帽表面与描边颜色。
 * - [contentColor]：未选中状态下图标与文字颜色。
 * - [selectedContentColor]：选中状态下图标与文字颜色，默认白色。
 * - [borderColor]：未选中状态下的键帽描边颜色。
 * - [shadowDark] / [shadowLight]：键帽阴影颜色。
 */
data class KeyCapPalette(
    val faceLight: Color,
    val faceDark: Color,
    val contentColor: Color,
    val selectedContentColor: Color = Color.White,
    val borderColor: Color = Color(0xFFCDCFD2),
    val shadowDark: Color = Color(0xFFB6B9BA),
    val shadowLight: Color = Color(0xFFFAFAFD),
)
