/*
 * Copies spherical-video metadata from a source MP4 `moov` into a target `moov`, and shifts chunk
 * offsets after a `moov` changes length. `inject` locates the first video track in each buffer. It
 * takes `st3d`/`sv3d` boxes from the source's first sample entry, and `uuid` boxes holding
 * panorama XMP from the source `trak`. It appends whichever the target lacks at the end of the
 * matching target box. Every `Mp4Box` is an absolute offset into the array it was parsed from, so
 * after each insertion the paths are located again in the new array. `shiftChunkOffsets` is a
 * separate step for callers that keep `moov` ahead of the media data.
 */
package com.ixrotra.actionmoments.processing

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets

object PanoramaMp4MetadataInjector {
    /**
     * 把源 moov 中的全景 metadata 合并到目标 moov 里。
     *
     * 先把源视频 sample entry 内目标缺少的 st3d/sv3d 插入目标视频 sample entry，
     * 再视需要把含全景 XMP 的 uuid 插入目标视频 trak。
     */
    fun inject(sourceMoov: ByteArray, targetMoov: ByteArray): ByteArray {
        val sourceMetadata = extractSourceMetadata(sourceMoov)
        // With nothing to copy, the same target array instance is returned untouched.
        if (sourceMetadata.sampleEntryBoxes.isEmpty() && sourceMetadata.trackBoxes.isEmpty()) {
            return targetMoov
        }

        var patched = targetMoov
        // A target without a video sample entry gets nothing, not even the track `uuid` boxes.
        val sampleEntryPath = findVideoSampleEntryPath(patched) ?: return patched
        // Scanning begins after the 78 fixed `VisualSampleEntry` bytes, so only real child boxes
        // are compared by type.
        val existingSampleEntryTypes = parseChildBoxes(
            bytes = patched,
            start = sampleEntryChildrenStart(sampleEntryPath.sampleEntry),
            end = sampleEntryPath.sampleEntry.end
        ).map { it.type }.toSet()
        val missingSampleEntryBoxes = sourceMetadata.sampleEntryBoxes
            .filterNot { boxType(it) in existingSampleEntryTypes }
        if (missingSampleEntryBoxes.isNotEmpty()) {
            patched = insertIntoSampleEntry(patched, missingSampleEntryBoxes)
        }

        // 只有目标 trak 中还没有全景 uuid 时，才补上源的 uuid。
        val trackPath = findVideoTrackPath(patched) ?: return patched
        // `trackPath` is looked up in `patched` after any sample-entry insert, so these offsets
        // already include the added bytes.
        val existingTrackBoxes = parseChildBoxes(patched, trackPath.trak.contentStart, trackPath.trak.end)
        // A single existing panorama `uuid` in the target blocks all source `uuid` boxes, so the
        // copy is all-or-nothing.
        val hasPanoramaUuid = existingTrackBoxes.any { box ->
            box.type == "uuid" && containsPanoramaXmp(patched.copyOfRange(box.start, box.end))
        }
        if (!hasPanoramaUuid && sourceMetadata.trackBoxes.isNotEmpty()) {
            patched = insertIntoTrack(patched, sourceMetadata.trackBoxes)
        }
        return patched
    }

    /**
     * Moves every stco/co64 chunk offset at or past [threshold] by [delta], for a moov that sits
     * before the media data and whose length changed.
     */
    fun shiftChunkOffsets(moov: ByteArray, threshold: Long, delta: Long, start: Int = 0, end: Int = moov.size) {
        // `buffer` wraps the caller's array, so offsets are rewritten in place with absolute puts.
        // For example, with threshold 5000 and delta 120, an offset of 4800 stays and 6000 becomes
        // 6120.
        if (delta == 0L) return
        val buffer = ByteBuffer.wrap(moov).order(ByteOrder.BIG_ENDIAN)
        // The top-level call parses the `moov` box itself, which is why `moov` is among the
        // container types recursed into. Any other box type is skipped.
        for (box in parseChildBoxes(moov, start, end)) {
            when (box.type) {
                "moov", "trak", "mdia", "minf", "stbl" ->
                    shiftChunkOffsets(moov, threshold, delta, box.contentStart, box.end)
                "stco", "co64" -> {
                    // Version/flags (4) and the entry count (4) come before the offsets.
                    val entrySize = if (box.type == "stco") 4 else 8
                    // A box too short for version/flags and the entry count is skipped.
                    if (box.end - box.contentStart < 8) continue
                    // The declared count is capped by the entries that fit. A 48-byte payload of
                    // `stco` claiming 100 entries gives min(100, (48 − 8) / 4) = 10.
                    val count = minOf(readUInt32(moov, box.contentStart + 4), (box.end - box.contentStart - 8L) / entrySize)
                    for (i in 0 until count.toInt()) {
                        val pos = box.contentStart + 8 + i * entrySize
                        val value = if (entrySize == 4) readUInt32(moov, pos) else readUInt64(moov, pos)
                        if (value < threshold) continue
                        if (entrySize == 4) buffer.putInt(pos, (value + delta).toInt()) else buffer.putLong(pos, value + delta)
                    }
                }
            }
        }
    }

    /**
     * 提取源 moov 中的全景 metadata。
     *
     * sampleEntryBoxes 是视频 sample entry 内部的 st3d/sv3d；
     * trackBoxes 是视频 trak 下含全景 XMP 的 uuid box。
     */
    private fun extractSourceMetadata(sourceMoov: ByteArray): SourceMetadata {
        val sampleEntryPath = findVideoSampleEntryPath(sourceMoov)
        // Whole boxes, header included, are copied so they can be inserted verbatim.
        val sampleEntryBoxes = sampleEntryPath
            ?.let { path ->
                parseChildBoxes(sourceMoov, sampleEntryChildrenStart(path.sampleEntry), path.sampleEntry.end)
                    .filter { it.type == "st3d" || it.type == "sv3d" }
                    .map { sourceMoov.copyOfRange(it.start, it.end) }
            }
            .orEmpty()
        val trackPath = findVideoTrackPath(sourceMoov)
        // Only direct `uuid` children of the video `trak` are kept, and only when their bytes
        // contain one of the XMP markers.
        val trackBoxes = trackPath
            ?.let { path -> parseChildBoxes(sourceMoov, path.trak.contentStart, path.trak.end) }
            ?.filter { it.type == "uuid" }
            ?.map { sourceMoov.copyOfRange(it.start, it.end) }
            ?.filter { containsPanoramaXmp(it) }
            .orEmpty()
        return SourceMetadata(sampleEntryBoxes, trackBoxes)
    }

    /**
     * 把 box 插入目标视频 sample entry 的尾部。
     */
    private fun insertIntoSampleEntry(targetMoov: ByteArray, boxesToInsert: List<ByteArray>): ByteArray {
        // The path is located in the array being patched because offsets from an earlier parse may
        // be stale.
        val path = findVideoSampleEntryPath(targetMoov) ?: return targetMoov
        val payload = boxesToInsert.concatenate()
        // Every box enclosing the sample entry's end is listed. Leaving one out would make that
        // ancestor's size disagree with its content. `stsd`'s entry count stays the same because
        // children are added, not entries.
        return insertAndGrow(
            bytes = targetMoov,
            insertAt = path.sampleEntry.end,
            payload = payload,
            boxesToGrow = listOf(
                path.sampleEntry,
                path.stsd,
                path.stbl,
                path.minf,
                path.mdia,
                path.trak,
                path.moov
            )
        )
    }

    /**
     * 把含全景 XMP 的 uuid box 插入视频 trak 的尾部。
     */
    private fun insertIntoTrack(targetMoov: ByteArray, boxesToInsert: List<ByteArray>): ByteArray {
        val path = findVideoTrackPath(targetMoov) ?: return targetMoov
        // The insert point is the end of `trak`, outside `mdia`, so only `trak` and `moov` enclose
        // it.
        return insertAndGrow(
            bytes = targetMoov,
            insertAt = path.trak.end,
            payload = boxesToInsert.concatenate(),
            boxesToGrow = listOf(path.trak, path.moov)
        )
    }

    /**
     * 插入字节后同步更新包含插入位置的各个 box 的 size。
     */
    private fun insertAndGrow(
        bytes: ByteArray,
        insertAt: Int,
        payload: ByteArray,
        boxesToGrow: List<Mp4Box>
    ): ByteArray {
        // The result is a new array: bytes before `insertAt`, then `payload`, then the rest.
        val updated = ByteArray(bytes.size + payload.size)
        System.arraycopy(bytes, 0, updated, 0, insertAt)
        System.arraycopy(payload, 0, updated, insertAt, payload.size)
        System.arraycopy(bytes, insertAt, updated, insertAt + payload.size, bytes.size - insertAt)
        // Each listed box starts before `insertAt`, so its header sits at the same offset in
        // `updated`. For example, a 150-byte sample entry with a 40-byte payload is rewritten as
        // 190.
        for (box in boxesToGrow) {
            writeBoxSize(updated, box, box.size + payload.size)
        }
        return updated
    }

    /**
     * 按 box 原有的 header 长度写回 32 位或 64 位 size。
     */
    private fun writeBoxSize(bytes: ByteArray, box: Mp4Box, newSize: Int) {
        when (box.headerSize) {
            // A box parsed with size 0 also has an 8-byte header, so it gets an explicit 32-bit
            // size here.
            8 -> ByteBuffer.wrap(bytes, box.start, 4).order(ByteOrder.BIG_ENDIAN).putInt(newSize)
            16 -> {
                // The 16-byte form is rebuilt whole: marker 1, the type, then the 64-bit size.
                val sizeBuffer = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN)
                sizeBuffer.putInt(1)
                sizeBuffer.put(box.type.toByteArray(StandardCharsets.US_ASCII))
                sizeBuffer.putLong(newSize.toLong())
                System.arraycopy(sizeBuffer.array(), 0, bytes, box.start, 16)
            }
            else -> error("Unsupported header size ${box.headerSize}")
        }
    }

    /**
     * 定位视频 track 的 stsd 中第一条 sample entry。
     */
    private fun findVideoSampleEntryPath(bytes: ByteArray): VideoSampleEntryPath? {
        val trackPath = findVideoTrackPath(bytes) ?: return null
        val stbl = trackPath.stbl
        val stsd = parseChildBoxes(bytes, stbl.contentStart, stbl.end).firstOrNull { it.type == "stsd" } ?: return null
        // Only the first entry after `stsd`'s version/flags and entry count is used.
        val sampleEntry = parseChildBoxes(bytes, stsd.contentStart + STSD_HEADER_BYTES, stsd.end).firstOrNull() ?: return null
        return VideoSampleEntryPath(
            moov = trackPath.moov,
            trak = trackPath.trak,
            mdia = trackPath.mdia,
            minf = trackPath.minf,
            stbl = stbl,
            stsd = stsd,
            sampleEntry = sampleEntry
        )
    }

    /**
     * 通过 hdlr 的 handler_type 定位视频 track。
     */
    private fun findVideoTrackPath(bytes: ByteArray): VideoTrackPath? {
        // `moov` must be a top-level box of `bytes`, and the first `trak` whose `hdlr` says `vide`
        // wins. Tracks missing `mdia`, `minf`, `stbl` or `hdlr` are skipped.
        val moov = parseChildBoxes(bytes, 0, bytes.size).firstOrNull { it.type == "moov" } ?: return null
        val trakBoxes = parseChildBoxes(bytes, moov.contentStart, moov.end).filter { it.type == "trak" }
        for (trak in trakBoxes) {
            val mdia = parseChildBoxes(bytes, trak.contentStart, trak.end).firstOrNull { it.type == "mdia" } ?: continue
            val minf = parseChildBoxes(bytes, mdia.contentStart, mdia.end).firstOrNull { it.type == "minf" } ?: continue
            val stbl = parseChildBoxes(bytes, minf.contentStart, minf.end).firstOrNull { it.type == "stbl" } ?: continue
            val hdlr = parseChildBoxes(bytes, mdia.contentStart, mdia.end).firstOrNull { it.type == "hdlr" } ?: continue
            if (readHandlerType(bytes, hdlr) == "vide") {
                return VideoTrackPath(
                    moov = moov,
                    trak = trak,
                    mdia = mdia,
                    minf = minf,
                    stbl = stbl
                )
            }
        }
        return null
    }

    private fun parseChildBoxes(bytes: ByteArray, start: Int, end: Int): List<Mp4Box> {
        val boxes = mutableListOf<Mp4Box>()
        var offset = start
        // A malformed box ends the scan, and the boxes parsed so far are returned.
        while (offset + 8 <= end) {
            val box = readBox(bytes, offset, end) ?: break
            boxes += box
            if (box.size <= 0) break
            offset = box.end
        }
        return boxes
    }

    private fun readBox(bytes: ByteArray, start: Int, parentEnd: Int): Mp4Box? {
        if (start + 8 > parentEnd) return null
        val size32 = readUInt32(bytes, start)
        val type = String(bytes.copyOfRange(start + 4, start + 8), StandardCharsets.US_ASCII)
        val headerSize: Int
        // Size 0 means the box runs to the parent's end, and 1 means a 64-bit size follows the
        // type.
        val size = when (size32) {
            0L -> {
                headerSize = 8
                parentEnd - start
            }
            1L -> {
                if (start + 16 > parentEnd) return null
                headerSize = 16
                readUInt64(bytes, start + 8).toInt()
            }
            else -> {
                headerSize = 8
                size32.toInt()
            }
        }
        // Boxes smaller than their header or reaching past the parent are rejected as unparsable.
        if (size < headerSize || start + size > parentEnd) return null
        return Mp4Box(type, start, size, headerSize)
    }

    private fun readHandlerType(bytes: ByteArray, hdlr: Mp4Box): String {
        // `handler_type` follows the 4 version/flags bytes and 4 `pre_defined` bytes of `hdlr`.
        val typeOffset = hdlr.contentStart + 8
        return String(bytes.copyOfRange(typeOffset, typeOffset + 4), StandardCharsets.US_ASCII)
    }

    private fun sampleEntryChildrenStart(sampleEntry: Mp4Box): Int {
        return sampleEntry.contentStart + VISUAL_SAMPLE_ENTRY_HEADER_BYTES
    }

    private fun containsPanoramaXmp(bytes: ByteArray): Boolean {
        // `ISO_8859_1` maps each byte to one character, so any binary decodes and ASCII markers
        // match in place, case-insensitively.
        val text = String(bytes, StandardCharsets.ISO_8859_1)
        return text.contains("GSpherical:Spherical>true", ignoreCase = true) ||
            text.contains("rdf:SphericalVideo", ignoreCase = true) ||
            text.contains("ProjectionType>equirectangular", ignoreCase = true)
    }


    /**
     * Parts are joined in list order, so boxes are inserted in the order they were found in the
     * source.
     */
    private fun List<ByteArray>.concatenate(): ByteArray {
        val totalSize = sumOf { it.size }
        val merged = ByteArray(totalSize)
        var offset = 0
        for (it in this) {
            System.arraycopy(it, 0, merged, offset, it.size)
            offset += it.size
        }
        return merged
    }

    /**
     * Reads the type field of a copied box, which always begins with its own header.
     */
    private fun boxType(bytes: ByteArray): String {
        return String(bytes.copyOfRange(4, 8), StandardCharsets.US_ASCII)
    }

    private fun readUInt32(bytes: ByteArray, start: Int): Long {
        return ByteBuffer.wrap(bytes, start, 4).order(ByteOrder.BIG_ENDIAN).int.toLong() and 0xffffffffL
    }

    private fun readUInt64(bytes: ByteArray, start: Int): Long {
        return ByteBuffer.wrap(bytes, start, 8).order(ByteOrder.BIG_ENDIAN).long
    }

    /**
     * `start` and `end` are absolute offsets into the array parsed, and are valid only until that
     * array is replaced by an insert.
     */
    private data class Mp4Box(
        val type: String,
        val start: Int,
        val size: Int,
        val headerSize: Int
    ) {
        val end: Int
            get() = start + size
        val contentStart: Int
            get() = start + headerSize
    }

    /**
     * Holds every ancestor of the sample entry so that `insertIntoSampleEntry` can grow each one's
     * size.
     */
    private data class VideoSampleEntryPath(
        val moov: Mp4Box,
        val trak: Mp4Box,
        val mdia: Mp4Box,
        val minf: Mp4Box,
        val stbl: Mp4Box,
        val stsd: Mp4Box,
        val sampleEntry: Mp4Box
    )

    private data class VideoTrackPath(
        val moov: Mp4Box,
        val trak: Mp4Box,
        val mdia: Mp4Box,
        val minf: Mp4Box,
        val stbl: Mp4Box
    )

    /**
     * Both lists hold complete box byte copies taken from the source.
     */
    private data class SourceMetadata(
        val sampleEntryBoxes: List<ByteArray>,
        val trackBoxes: List<ByteArray>
    )

    /**
     * Version/flags (4) plus `entry_count` (4) precede `stsd`'s sample entries.
     */
    private const val STSD_HEADER_BYTES = 8
    // ISO/IEC 14496-12 VisualSampleEntry:
    // SampleEntry(6) + data_reference_index(2) +
    // pre_defined(2) + reserved(2) + pre_defined[3](12) +
    // width(2) + height(2) + horizresolution(4) + vertresolution(4) +
    // reserved(4) + frame_count(2) + compressorname(32) +
    // depth(2) + pre_defined(2).
    private const val VISUAL_SAMPLE_ENTRY_HEADER_BYTES = 78
}
