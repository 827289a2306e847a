/*
 * Holds an integer width and height pair for panorama video info.
 */
package com.ixrotra.actionmoments

data class PanoramaDimensions(
    val width: Int,
    val height: Int,
)
