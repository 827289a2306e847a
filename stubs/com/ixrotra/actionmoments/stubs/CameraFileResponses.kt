// Stand-in part: the file download a camera's HTTP server gives (shared by GoProCameraServer and
// Insta360CameraServer): the whole file (200), or a "bytes=a-" / "bytes=a-b" range (206, 416 past the end).
package com.ixrotra.actionmoments.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File

internal fun respondWithFile(exchange: HttpExchange, file: File?) {
    if (file == null || !file.isFile) {
        exchange.sendResponseHeaders(404, -1)
        return
    }
    val size = file.length()
    val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
    // A suffix range such as bytes=-500 is served here from byte 0 to 500, unlike HTTP, where it
    // asks for the last 500 bytes.
    val start = range?.getOrNull(0)?.toLongOrNull() ?: 0L
    val end = range?.getOrNull(1)?.toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1)
    if (range != null && (start >= size || start > end)) {
        exchange.responseHeaders.add("Content-Range", "bytes */$size")
        exchange.sendResponseHeaders(416, -1)
        return
    }
    exchange.responseHeaders.add("Content-Type", "video/mp4")
    exchange.responseHeaders.add("Accept-Ranges", "bytes")
    if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $start-$end/$size")
    val length = end - start + 1
    exchange.sendResponseHeaders(if (range != null) 206 else 200, if (length == 0L) -1 else length)
    if (exchange.requestMethod == "HEAD" || length == 0L) return
    file.inputStream().use { input ->
        input.skip(start)
        val buffer = ByteArray(64 * 1024)
        var left = length
        while (left > 0) {
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
            if (read < 0) break
            exchange.responseBody.write(buffer, 0, read)
            left -= read
        }
    }
}
