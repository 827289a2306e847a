package com.ixrotra.actionmoments.ui.components

/**
 * 通用按钮的配色方案。
 */
enum class AmButtonVariant { Primary, Secondary, Danger }
