package com.ixrotra.actionmoments.util

import android.content.Context
import com.ixrotra.actionmoments.BuildConfig
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends FileLog's diagnostics bundle to the ingest server and returns the server's receipt.
 */
object DiagnosticsUploadClient {
    /**
     * The ingest URL; the system property points it at another server (e.g. a local stand-in).
     */
    private val ingestUrl: String
        get() = System.getProperty("actionmoments.diagnostics.ingestUrl") ?: BuildConfig.DIAGNOSTICS_INGEST_URL

    /**
     * What the server stored: its incident id, the bundle's name, the upload's source, where the
     * bundle was put (may be absent) and its size in bytes.
     */
    data class Receipt(
        val incidentId: String,
        val bundleName: String,
        val source: String,
        val pathname: String?,
        val size: Long
    )

    /**
     * Writes a fresh bundle to the cache folder, posts it as application/zip (its name in
     * X-Bundle-Name, the application id in X-Upload-Source) and parses the JSON answer. Any HTTP
     * error or unreadable answer comes back as a failure.
     */
    suspend fun uploadLatestBundle(context: Context): Result<Receipt> = withContext(Dispatchers.IO) {
        runSuspendCatchingPreservingCancellation {
            // The bundle exists only for this upload; the finally deletes it whether export, post
            // or parsing fails.
            val bundleFile = File(context.cacheDir, "diagnostics-upload.zip")
            try {
                // getOrThrow makes a failed export fail the whole result before any connection is
                // opened.
                val bundleName = FileLog.exportDiagnosticBundle(bundleFile).getOrThrow()
                postBundle(bundleFile, bundleName)
            } finally {
                bundleFile.delete()
            }
        }
    }

    private fun postBundle(bundleFile: File, bundleName: String): Receipt {
        val connection = URL(ingestUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Timeouts are in milliseconds: 15 s to connect, 30 s for each read.
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            // Sets Content-Length and streams the zip without buffering it in memory. The file
            // must not change size before the copy below.
            connection.setFixedLengthStreamingMode(bundleFile.length())
            connection.setRequestProperty("Content-Type", "application/zip")
            connection.setRequestProperty("X-Bundle-Name", bundleName)
            connection.setRequestProperty("X-Upload-Source", BuildConfig.APPLICATION_ID)
            connection.outputStream.use { output -> bundleFile.inputStream().use { it.copyTo(output) } }
            val code = connection.responseCode
            // Any non-2xx code is a failure. A server error body is appended when present, e.g.
            // "HTTP 500 disk full"; without one the message is just "HTTP 500".
            if (code !in 200..299) {
                val detail = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                throw IOException("HTTP $code ${detail.trim()}".trim())
            }
            // A missing or mistyped key throws JSONException, which becomes a failure. isNull is
            // also true for an absent key, so pathname may be left out.
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            return Receipt(
                incidentId = json.getString("incidentId"),
                bundleName = json.getString("bundleName"),
                source = json.getString("source"),
                pathname = if (json.isNull("pathname")) null else json.getString("pathname"),
                size = json.getLong("size")
            )
        } finally {
            // Runs on success and on every failure path, so the connection is always released.
            connection.disconnect()
        }
    }
}
