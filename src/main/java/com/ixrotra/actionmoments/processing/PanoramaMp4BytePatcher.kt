package com.ixrotra.actionmoments.processing

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Returns targetBytes itself, unchanged, when either file has no top-level moov box or the
 * injector leaves the target moov as it was.
 */
internal fun patchPanoramaMp4FileBytes(
    sourceBytes: ByteArray,
    targetBytes: ByteArray,
): ByteArray {
    val sourceMoov = sourceBytes.findTopLevelByteBox("moov") ?: return targetBytes
    val sourceMoovBytes = sourceBytes.copyOfRange(sourceMoov.start, sourceMoov.end)
    val targetMoov = targetBytes.findTopLevelByteBox("moov") ?: return targetBytes
    val targetMoovBytes = targetBytes.copyOfRange(targetMoov.start, targetMoov.end)
    val patchedMoov = PanoramaMp4MetadataInjector.inject(sourceMoovBytes, targetMoovBytes)
    if (patchedMoov.contentEquals(targetMoovBytes)) {
        return targetBytes
    }
    // Only the moov box is swapped; everything before and after it is copied verbatim, so the
    // output grows or shrinks by exactly the change in moov size, and chunk offsets pointing past
    // the old moov move with the shifted tail.
    PanoramaMp4MetadataInjector.shiftChunkOffsets(
        moov = patchedMoov,
        threshold = targetMoov.end.toLong(),
        delta = (patchedMoov.size - targetMoovBytes.size).toLong(),
    )
    val patchedBytes = ByteArray(targetBytes.size - targetMoovBytes.size + patchedMoov.size)
    var writeIndex = 0
    System.arraycopy(targetBytes, 0, patchedBytes, writeIndex, targetMoov.start)
    writeIndex += targetMoov.start
    System.arraycopy(patchedMoov, 0, patchedBytes, writeIndex, patchedMoov.size)
    writeIndex += patchedMoov.size
    System.arraycopy(
        targetBytes,
        targetMoov.end,
        patchedBytes,
        writeIndex,
        targetBytes.size - targetMoov.end,
    )
    return patchedBytes
}

/**
 * Walks sibling boxes from offset 0 and stops at the first box whose header is truncated or whose
 * size does not fit, rather than skipping ahead.
 */
private fun ByteArray.findTopLevelByteBox(
    type: String,
): ByteBox? {
    var cursor = 0
    while (cursor + MP4_BOX_HEADER_SIZE <= size) {
        val box = readByteBox(cursor, size) ?: return null
        if (box.type == type) {
            return box
        }
        cursor = box.end
    }
    return null
}

private fun ByteArray.readByteBox(
    start: Int,
    parentEnd: Int,
): ByteBox? {
    if (start + MP4_BOX_HEADER_SIZE > parentEnd) return null
    // The 32-bit size is masked to unsigned so sizes at or above 2^31 are not read as negative.
    val size32 = ByteBuffer.wrap(this, start, 4)
        .order(ByteOrder.BIG_ENDIAN)
        .int
        .toLong() and 0xffff_ffffL
    val type = String(copyOfRange(start + 4, start + 8), Charsets.US_ASCII)
    val headerSize: Int
    val sizeBytes = when (size32) {
        // A size of 0 means the box extends to the end of its parent.
        0L -> {
            headerSize = MP4_BOX_HEADER_SIZE
            parentEnd - start
        }
        // A size of 1 means a 64-bit size follows the type field.
        1L -> {
            headerSize = 16
            if (start + headerSize > parentEnd) return null
            // The 64-bit size is narrowed with toInt, so only sizes that fit in an Int can pass
            // the bounds check below.
            ByteBuffer.wrap(this, start + 8, 8)
                .order(ByteOrder.BIG_ENDIAN)
                .long
                .toInt()
        }

        else -> {
            headerSize = MP4_BOX_HEADER_SIZE
            size32.toInt()
        }
    }
    // Rejects sizes smaller than the header, which would otherwise leave the cursor stuck or
    // moving backwards.
    if (sizeBytes < headerSize || start + sizeBytes > parentEnd) {
        return null
    }
    return ByteBox(
        type = type,
        start = start,
        size = sizeBytes,
        headerSize = headerSize,
    )
}

private const val MP4_BOX_HEADER_SIZE = 8
