// Stand-in for a GoPro camera's HTTP server on its Wi-Fi (10.5.5.9:8080 on a real camera), serving a
// folder's files (its .mp4 videos and any LRV/JPG beside them) as the media directory 100GOPRO: GET /gopro/media/list (the media list JSON) and
// GET /videos/DCIM/100GOPRO/<name> (downloads with Range). Listens on 127.0.0.1 only.
package com.ixrotra.actionmoments.stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

class GoProCameraServer(private val folder: File, port: Int = 0) : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Each request as "METHOD path Range", in arrival order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** The value for the system property actionmoments.gopro.baseUrl. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val path = exchange.requestURI.path
                requests += "${exchange.requestMethod} $path ${exchange.requestHeaders.getFirst("Range").orEmpty()}".trim()
                when {
                    path == "/gopro/media/list" -> {
                        val body = mediaList().toByteArray()
                        exchange.responseHeaders.add("Content-Type", "application/json")
                        exchange.sendResponseHeaders(200, body.size.toLong())
                        exchange.responseBody.write(body)
                    }
                    path.startsWith("$DCIM_PATH/") ->
                        respondWithFile(exchange, files().firstOrNull { it.name == path.removePrefix("$DCIM_PATH/") })
                    else -> exchange.sendResponseHeaders(404, -1)
                }
            }
        }
        server.start()
    }

    private fun files(): List<File> = folder.listFiles { file -> file.isFile }.orEmpty().sortedBy { it.name }

    private fun mediaList(): String {
        val entries = JSONArray()
        files().forEach { file ->
            entries.put(JSONObject().put("n", file.name).put("cre", (file.lastModified() / 1000).toString()).put("s", file.length().toString()))
        }
        return JSONObject().put("media", JSONArray().put(JSONObject().put("d", MEDIA_DIRECTORY).put("fs", entries))).toString()
    }

    override fun close() = server.stop(0)

    private companion object {
        const val MEDIA_DIRECTORY = "100GOPRO"
        const val DCIM_PATH = "/videos/DCIM/$MEDIA_DIRECTORY"
    }
}
