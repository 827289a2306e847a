/*
 * Three styles a media browser action may be drawn with.
 */
package com.ixrotra.actionmoments.ui

enum class MediaBrowserActionStyle {
    Primary,
    Secondary,
    Quiet
}
