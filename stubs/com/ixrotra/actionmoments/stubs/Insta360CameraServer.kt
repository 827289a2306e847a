// Stand-in for an Insta360 camera's HTTP server on its Wi-Fi (192.168.42.1 on a real camera), serving a
// folder's files (its .mp4 videos and any others) as /DCIM/Camera01/: POST /osc/state (the state JSON with storageUri), GET
// /DCIM/Camera01/ (the HTML directory listing) and GET /DCIM/Camera01/<name> (downloads with Range).
// Listens on 127.0.0.1 only.
package com.ixrotra.actionmoments.stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class Insta360CameraServer(private val folder: File, port: Int = 0) : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Each request as "METHOD path Range", in arrival order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** The value for the system property actionmoments.insta360.baseUrl. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val path = exchange.requestURI.path
                requests += "${exchange.requestMethod} $path ${exchange.requestHeaders.getFirst("Range").orEmpty()}".trim()
                when {
                    path == "/osc/state" && exchange.requestMethod == "POST" ->
                        send(exchange, "application/json", JSONObject().put("state", JSONObject().put("storageUri", "$baseUrl$STORAGE_PATH")).toString())
                    path == STORAGE_PATH -> send(exchange, "text/html", listing())
                    path.startsWith(STORAGE_PATH) -> respondWithFile(exchange, files().firstOrNull { it.name == path.removePrefix(STORAGE_PATH) })
                    else -> exchange.sendResponseHeaders(404, -1)
                }
            }
        }
        server.start()
    }

    private fun send(exchange: com.sun.net.httpserver.HttpExchange, type: String, text: String) {
        val body = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun files(): List<File> = folder.listFiles { file -> file.isFile }.orEmpty().sortedBy { it.name }

    private fun listing(): String {
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH)
        val rows = files().joinToString("\n") { video ->
            "<tr><td><a href=\"$STORAGE_PATH${video.name}\">${video.name}</a></td><td>${dateFormat.format(Date(video.lastModified()))}</td>" +
                "<td name=${video.length()} align=\"right\">${displayedSize(video.length())}</td></tr>"
        }
        return "<html><head><title>Index of $STORAGE_PATH</title></head><body><table>\n$rows\n</table></body></html>"
    }

    /** The size as a directory index shows it: one decimal and a K, M or G suffix (1024 steps). */
    private fun displayedSize(bytes: Long): String {
        var value = bytes.toDouble()
        var unit = 0
        while (unit < UNITS.length - 1 && (unit == 0 || value >= 1024)) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f%s", value, UNITS[unit])
    }

    override fun close() = server.stop(0)

    private companion object {
        const val STORAGE_PATH = "/DCIM/Camera01/"
        const val UNITS = " KMG"
    }
}
