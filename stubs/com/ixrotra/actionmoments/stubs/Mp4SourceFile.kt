// Stand-in helper for the device's media framework (used by the MediaMetadataRetriever and
// MediaExtractor shadows): opens the MP4 a caller names, as a path, a FileDescriptor, a Context and
// Uri (through the ContentResolver's openFileDescriptor) or an http(s) URL (copied to a temp file).
package com.ixrotra.actionmoments.stubs

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.jcodec.common.io.FileChannelWrapper
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.io.SeekableByteChannel
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.net.URL

internal class Mp4SourceFile private constructor(
    private val openChannel: () -> SeekableByteChannel,
    private val closeable: AutoCloseable? = null,
) {
    fun channel(): SeekableByteChannel = openChannel().also { it.setPosition(0L) }

    fun close() {
        runCatching { closeable?.close() }
    }

    companion object {
        fun fromPath(path: String): Mp4SourceFile {
            if (path.startsWith("http://") || path.startsWith("https://")) return fromUrl(path)
            val file = File(if (path.startsWith("file://")) Uri.parse(path).path!! else path)
            if (!file.isFile) throw IllegalArgumentException("No such file: $path")
            return Mp4SourceFile({ NIOUtils.readableChannel(file) })
        }

        fun fromDescriptor(fd: FileDescriptor): Mp4SourceFile =
            Mp4SourceFile({ FileChannelWrapper(FileInputStream(fd).channel) })

        fun fromUri(context: Context, uri: Uri): Mp4SourceFile {
            if (uri.scheme == "http" || uri.scheme == "https") return fromUrl(uri.toString())
            val pfd: ParcelFileDescriptor = context.contentResolver.openFileDescriptor(uri, "r")
                ?: throw IOException("Cannot open $uri")
            return Mp4SourceFile({ FileChannelWrapper(FileInputStream(pfd.fileDescriptor).channel) }, pfd)
        }

        /**
         * An http(s) source is downloaded in full to a temp file before any parsing, and request
         * headers are not sent; the platform extractor and retriever send the given headers with
         * their HTTP requests.
         */
        private fun fromUrl(url: String): Mp4SourceFile {
            val file = File.createTempFile("stand-in-media", ".mp4").apply { deleteOnExit() }
            URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            return Mp4SourceFile({ NIOUtils.readableChannel(file) }, AutoCloseable { file.delete() })
        }
    }
}
