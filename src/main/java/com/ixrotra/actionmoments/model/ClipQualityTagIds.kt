/*
 * Holds quality tag labels. Each *_KEY string is contained in its full tag, and EXPOSURE_KEY is
 * contained in both DARK and BRIGHT.
 */
package com.ixrotra.actionmoments.model

/**
 * 片段质量标签标识常量集中管理。
 */
object ClipQualityTagIds {
    val BLUR: String = "画面模糊"
    val DARK: String = "曝光偏暗"
    val BRIGHT: String = "曝光过亮"
    val STATIC: String = "画面静止"
    val BLUR_KEY: String = "模糊"
    val EXPOSURE_KEY: String = "曝光"
    val STATIC_KEY: String = "静止"
}
