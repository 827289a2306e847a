/*
 * Progress of a SAF scan: how many directories were visited and how many videos were found.
 */
package com.ixrotra.actionmoments.media

data class SafScanProgress(
    val dirsVisited: Int,
    val videosFound: Int,
)
