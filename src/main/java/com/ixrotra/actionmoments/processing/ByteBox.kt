/*
 * Records a typed box's offset and sizes; end is start plus size.
 */
package com.ixrotra.actionmoments.processing

internal data class ByteBox(
    val type: String,
    val start: Int,
    val size: Int,
    val headerSize: Int
) {
    val end: Int get() = start + size
}
