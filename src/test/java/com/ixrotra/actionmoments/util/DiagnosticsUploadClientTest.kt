/*
 * Robolectric tests of DiagnosticsUploadClient.uploadLatestBundle against a local
 * DiagnosticsIngestServer, which the client finds through a system property set before each test
 * and cleared after it. The success test checks that the stored zip matches the receipt and holds
 * the log line written in setup. It then records the receipt as the upload context, parses it
 * back, and confirms the next bundle carries it. The refusal test has the server answer 503 and
 * checks that the failure leaves nothing stored and that the failed context keeps the error
 * message without a receipt.
 */
package com.ixrotra.actionmoments.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.BuildConfig
import com.ixrotra.actionmoments.stubs.DiagnosticsIngestServer
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The diagnostics bundle goes to the ingest server, whose receipt comes back. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsUploadClientTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each test instance gets its own temp folder, which is deleted after the test.
     */
    private val storeDir = Files.createTempDirectory("ingest").toFile()
    /**
     * The server is already listening on a free loopback port once it is constructed.
     */
    private val server = DiagnosticsIngestServer(storeDir)

    @Before
    fun pointClientAtServer() {
        // This property has to be set before any upload, because the client reads the ingest
        // address from it.
        System.setProperty("actionmoments.diagnostics.ingestUrl", server.url)
        FileLog.init(app)
        // This is the line the success test looks for inside the uploaded bundle's app.log.
        FileLog.w("UploadTest", "line to find in the upload")
    }

    @After
    fun stopServer() {
        // Clearing the property keeps later tests in the same JVM from aiming at a closed server.
        System.clearProperty("actionmoments.diagnostics.ingestUrl")
        server.close()
        storeDir.deleteRecursively()
    }

    /**
     * A missing entry makes this throw instead of returning empty text.
     */
    private fun ZipFile.text(name: String) = getInputStream(getEntry(name)).bufferedReader().readText()

    @Test
    fun uploadSendsTheLogBundleAndTheReceiptIsRecordedForTheNextBundle() {
        val receipt = runBlocking { DiagnosticsUploadClient.uploadLatestBundle(app) }.getOrThrow()

        // The pathname is relative to storeDir, built by the server as "<incidentId>/<bundle
        // name>", for example incident-0001/x.zip.
        val stored = File(storeDir, receipt.pathname!!)
        assertEquals(stored.length(), receipt.size)
        // The server copies source from the X-Upload-Source header, or uses "unknown" without it,
        // so the client must send the application id there.
        assertEquals(BuildConfig.APPLICATION_ID, receipt.source)
        assertTrue(receipt.bundleName.endsWith(".zip"))
        ZipFile(stored).use { zip -> assertTrue(zip.text("app.log").contains("line to find in the upload")) }

        // The receipt, recorded as the upload context, is read back whole and travels in the next bundle.
        FileLog.updateContext(
            DIAGNOSTICS_UPLOAD_CONTEXT_SECTION,
            buildDiagnosticsUploadContext("success", userInitiated = true, crashFingerprint = null, receipt = receipt)
        )
        assertEquals(receipt, parseDiagnosticsUploadContext(FileLog.readContext(DIAGNOSTICS_UPLOAD_CONTEXT_SECTION))!!.receipt)
        // The second upload goes to the same server, so it gets the next incident id and its own
        // folder.
        val next = runBlocking { DiagnosticsUploadClient.uploadLatestBundle(app) }.getOrThrow()
        ZipFile(File(storeDir, next.pathname!!)).use { zip ->
            assertTrue(zip.text("upload-receipt.json").contains(receipt.incidentId))
        }
    }

    @Test
    fun refusedUploadIsAFailureThatTheUploadContextKeeps() {
        // When this is set, the server drains the body and answers with this status, storing
        // nothing.
        server.refuseWithStatus = 503

        val result = runBlocking { DiagnosticsUploadClient.uploadLatestBundle(app) }

        val error = result.exceptionOrNull()!!
        assertTrue(error.message!!.contains("503"))
        // listFiles is non-null because the folder still exists, and it is empty because the
        // refusal stored no incident folder.
        assertEquals(0, storeDir.listFiles()!!.size)
        FileLog.updateContext(
            DIAGNOSTICS_UPLOAD_CONTEXT_SECTION,
            buildDiagnosticsUploadContext("failed", userInitiated = true, crashFingerprint = null, errorMessage = error.message)
        )
        val snapshot = parseDiagnosticsUploadContext(FileLog.readContext(DIAGNOSTICS_UPLOAD_CONTEXT_SECTION))!!
        assertEquals("failed", snapshot.status)
        // A failed context carries no receipt, only the status and error message.
        assertNull(snapshot.receipt)
        assertEquals(error.message, snapshot.errorMessage)
    }
}
