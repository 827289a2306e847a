/*
 * Carries the top-level moov box of a source MP4 into a target MP4 through
 * PanoramaMp4MetadataInjector, then rewrites the target in place. preserveFromSource reads both
 * moov boxes and stops early if either is absent or injection changes nothing. The rewrite
 * assembles a temp file in cacheDir from three parts: the bytes before the old moov, the patched
 * moov with shifted chunk offsets, and the tail after it. That temp file then overwrites the
 * target through the content resolver. Box lookup walks top-level headers only and handles 32-bit,
 * 64-bit and to-end-of-file sizes.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

class PanoramaMp4MetadataPreserver(
    private val context: Context
) {
    fun preserveFromSource(sourceUri: Uri, targetUri: Uri) {
        // A missing source moov or an unopenable uri ends the call without touching the target.
        val sourceMoov = readMoovBox(sourceUri) ?: return
        val targetBox = readTopLevelBox(targetUri, BOX_TYPE_MOOV) ?: return
        val targetMoov = readBoxBytes(targetUri, targetBox)
        val patchedMoov = PanoramaMp4MetadataInjector.inject(sourceMoov, targetMoov)
        // Byte-identical output means there is nothing to inject, so the target is left
        // unrewritten.
        if (patchedMoov.contentEquals(targetMoov)) return
        rewriteTargetWithPatchedMoov(targetUri, targetBox, patchedMoov)
    }

    private fun readMoovBox(uri: Uri): ByteArray? {
        val box = readTopLevelBox(uri, BOX_TYPE_MOOV) ?: return null
        return readBoxBytes(uri, box)
    }

    private fun readTopLevelBox(uri: Uri, type: String): FileBox? {
        // A null descriptor yields null, which callers treat the same as a missing box.
        return context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
            FileInputStream(pfd.fileDescriptor).channel.use { channel ->
                findTopLevelBox(
                    channel = channel,
                    fileSize = pfd.statSize,
                    type = type
                )
            }
        }
    }

    private fun readBoxBytes(uri: Uri, box: FileBox): ByteArray {
        // Unlike readTopLevelBox, a failure to open here throws IllegalStateException.
        return context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
            FileInputStream(pfd.fileDescriptor).channel.use { channel ->
                readRange(channel, box.start, box.size)
            }
        } ?: error("Failed to open uri for reading: $uri")
    }

    private fun rewriteTargetWithPatchedMoov(
        targetUri: Uri,
        targetBox: FileBox,
        patchedMoov: ByteArray
    ) {
        // The target is later opened with "rwt", which truncates it, so the whole new content must
        // already exist elsewhere. The finally block deletes the temp file even when copying
        // throws.
        val tempFile = File.createTempFile("panorama-export-", ".mp4", context.cacheDir)
        try {
            context.contentResolver.openFileDescriptor(targetUri, "r")?.use { pfd ->
                FileInputStream(pfd.fileDescriptor).channel.use { input ->
                    FileOutputStream(tempFile).channel.use { output ->
                        copyRange(
                            inputChannel = input,
                            outputChannel = output,
                            start = 0L,
                            byteCount = targetBox.start
                        )
                        // Chunk offsets pointing past the old moov move with the shifted tail.
                        PanoramaMp4MetadataInjector.shiftChunkOffsets(
                            moov = patchedMoov,
                            threshold = targetBox.end,
                            delta = patchedMoov.size - targetBox.size
                        )
                        // The moov is written after the offset shift, so the written bytes are the
                        // ones passed to shiftChunkOffsets. With an old moov of 1000 bytes and a
                        // patched one of 1200, delta is 200, and offsets past the old moov end
                        // move forward by 200.
                        output.write(ByteBuffer.wrap(patchedMoov))
                        val tailStart = targetBox.end
                        val fileSize = pfd.statSize
                        // When moov is the last box, there is no tail to copy.
                        if (fileSize > tailStart) {
                            copyRange(
                                inputChannel = input,
                                outputChannel = output,
                                start = tailStart,
                                byteCount = fileSize - tailStart
                            )
                        }
                    }
                }
            }
            // The target is truncated and refilled from the temp file. sync flushes to storage
            // before the descriptor closes.
            context.contentResolver.openFileDescriptor(targetUri, "rwt")?.use { pfd ->
                FileInputStream(tempFile).use { input ->
                    FileOutputStream(pfd.fileDescriptor).use { output ->
                        input.copyTo(output)
                        output.fd.sync()
                    }
                }
            }
        } finally {
            tempFile.delete()
        }
    }

    private fun copyRange(
        inputChannel: FileChannel,
        outputChannel: FileChannel,
        start: Long,
        byteCount: Long
    ) {
        var position = start
        var remaining = byteCount
        while (remaining > 0) {
            // transferTo may move fewer bytes than asked, hence the loop. A zero or negative count
            // stops it so it cannot spin at end of input.
            val copied = inputChannel.transferTo(position, remaining, outputChannel)
            if (copied <= 0) break
            position += copied
            remaining -= copied
        }
    }

    private fun findTopLevelBox(
        channel: FileChannel,
        fileSize: Long,
        type: String
    ): FileBox? {
        var offset = 0L
        // At least 8 bytes are needed for a box header. Nested boxes are never searched.
        while (offset + 8 <= fileSize) {
            // One malformed header aborts the whole search.
            val box = readFileBox(channel, offset, fileSize) ?: return null
            if (box.type == type) return box
            offset = box.end
        }
        return null
    }

    private fun readFileBox(
        channel: FileChannel,
        start: Long,
        parentEnd: Long
    ): FileBox? {
        // 16 bytes fits the largest header: a 32-bit size, a 4-byte type and a 64-bit extended
        // size.
        val header = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN)
        channel.position(start)
        if (channel.read(header) < 8) return null
        header.flip()

        // The size is masked to read it as unsigned.
        val size32 = header.int.toLong() and 0xFFFF_FFFFL
        val type = ByteArray(4).also(header::get).toString(Charsets.US_ASCII)
        val size = when (size32) {
            // A size of 0 means the box runs to parentEnd, and 1 means a 64-bit size follows the
            // type. For example, size32 = 1 with a long of 5,000,000,000 gives that size and a
            // 16-byte header.
            0L -> parentEnd - start
            1L -> header.long
            else -> size32
        }
        val headerSize = if (size32 == 1L) 16L else 8L
        // A size smaller than the header, or a box running past its parent, is rejected.
        if (size < headerSize || start + size > parentEnd) return null

        return FileBox(
            type = type,
            start = start,
            size = size,
            headerSize = headerSize
        )
    }

    private fun readRange(channel: FileChannel, start: Long, size: Long): ByteArray {
        // ByteArray is Int-indexed, so boxes over Int.MAX_VALUE bytes throw
        // IllegalArgumentException.
        require(size <= Int.MAX_VALUE.toLong()) {
            "Box too large to map into memory: $size"
        }
        val bytes = ByteArray(size.toInt())
        val buffer = ByteBuffer.wrap(bytes)
        channel.position(start)
        while (buffer.hasRemaining()) {
            val read = channel.read(buffer)
            // At end of stream the loop stops, and unread array bytes stay zero.
            if (read < 0) break
        }
        return bytes
    }

    /**
     * start is the absolute file offset of the header, size includes the header, and end is
     * exclusive.
     */
    private data class FileBox(
        val type: String,
        val start: Long,
        val size: Long,
        val headerSize: Long
    ) {
        val end: Long get() = start + size
    }

    companion object {
        private const val BOX_TYPE_MOOV = "moov"
    }
}
