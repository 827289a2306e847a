// Stand-in for the diagnostics ingest server (BuildConfig.DIAGNOSTICS_INGEST_URL), which can't be had
// here. A JDK HTTP server on 127.0.0.1 (free port) takes the POSTed zip, stores it in a folder and
// answers the receipt that DiagnosticsUploadClient reads. Point the app at it with the system
// property actionmoments.diagnostics.ingestUrl = url.
package com.ixrotra.actionmoments.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class DiagnosticsIngestServer(private val storeDir: File) : Closeable {
    /** When set, every upload is refused with this HTTP status. */
    @Volatile
    var refuseWithStatus: Int? = null

    private val incidents = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/api/incidents") { exchange -> exchange.use(::handle) }
        start()
    }

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/api/incidents"

    private fun handle(exchange: HttpExchange) {
        val refusal = refuseWithStatus ?: 405.takeIf { exchange.requestMethod != "POST" }
        if (refusal != null) {
            exchange.requestBody.readBytes()
            return respond(exchange, refusal, JSONObject().put("error", "upload refused"))
        }
        val bundleName = File(exchange.requestHeaders.getFirst("X-Bundle-Name") ?: "bundle.zip").name
        val incidentId = "incident-%04d".format(incidents.incrementAndGet())
        val pathname = "$incidentId/$bundleName"
        val target = File(storeDir, pathname).apply { parentFile!!.mkdirs() }
        target.outputStream().use { exchange.requestBody.copyTo(it) }
        respond(
            exchange,
            201,
            JSONObject()
                .put("incidentId", incidentId)
                .put("bundleName", bundleName)
                .put("source", exchange.requestHeaders.getFirst("X-Upload-Source") ?: "unknown")
                .put("pathname", pathname)
                .put("size", target.length())
        )
    }

    private fun respond(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
