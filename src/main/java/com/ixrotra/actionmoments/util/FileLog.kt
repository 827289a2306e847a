/*
 * Mirrors Android log calls into a persistent live log file, keeps an in-memory trail of recent
 * lines plus named key/value context sections, and turns these into JSON incident files, a crash
 * snapshot and an exportable zip bundle. Calls from d, w and e go to logcat and the breadcrumb
 * deque, and then through writeAlways to the live file. After every 200 file writes the size is
 * checked, and at 2 MiB the file is archived under logs/ and a fresh one is opened. init must run
 * first: until then the writer and directories are null, so file writes are dropped and captures
 * return null. The object monitor guards file and writer state, while breadcrumbs and
 * incidentContext each use their own lock.
 */
package com.ixrotra.actionmoments.util

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.OutputStream
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object FileLog {
    private const val TAG = "FileLog"
    private const val LOG_FILE_NAME = "app.log"
    private const val MAX_ARCHIVED_LOGS = 8
    /**
     * The file length is only checked once per this many writeAlways calls, so the live log can
     * pass MAX_LOG_BYTES by up to that many lines before it rotates.
     */
    private const val SIZE_CHECK_INTERVAL = 200
    private const val LOG_ARCHIVE_DIR_NAME = "logs"
    private const val INCIDENT_DIR_NAME = "incidents"
    private const val CRASH_FILE_NAME = "last-crash.log"
    /**
     * When the deque is full, the oldest line is dropped before a new one is added, so at most
     * this many lines are ever held.
     */
    private const val MAX_BREADCRUMBS = 160
    /**
     * An incident is paired with a crash if it was modified no more than 5 s before the snapshot,
     * or at any time after it; for a crash at 100000 ms, an incident at 95000 ms is kept and one
     * at 94999 ms is not.
     */
    private const val CRASH_INCIDENT_MATCH_WINDOW_MS = 5_000L

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var logFile: File? = null

    @Volatile
    private var writer: PrintWriter? = null

    @Volatile
    private var logDirectory: File? = null

    @Volatile
    private var previousCrashHandler: Thread.UncaughtExceptionHandler? = null

    @Volatile
    private var extendedLoggingEnabled = false

    /**
     * This counter is only read and reset inside synchronized methods (writeAlways, init,
     * clearDiagnosticArtifacts), so it needs no volatile.
     */
    private var writesSinceSizeCheck = 0

    /**
     * init sets this to a second-resolution timestamp; before that it stays empty in banners and
     * JSON.
     */
    @Volatile
    private var sessionId: String = ""

    /**
     * Guarded by its own monitor, so d, w and e can record lines without taking the object lock.
     */
    private val breadcrumbs = ArrayDeque<String>(MAX_BREADCRUMBS)
    /**
     * A linked map keeps sections in insertion order in snapshots; keys inside each section are
     * sorted only when a snapshot is built.
     */
    private val incidentContext = linkedMapOf<String, MutableMap<String, String>>()
    /**
     * Used for line and JSON timestamps, while fileTimestamp is used for file names and the
     * session id.
     */
    private val timestamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    private val fileTimestamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)

    @Synchronized
    fun init(context: Context) {
        // A failure is only logged to logcat, and fields assigned before the failing step keep
        // their new values.
        runCatching {
            appContext = context.applicationContext
            // Uses app-specific external storage, and falls back to the internal files dir when
            // that returns null.
            val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
            logDirectory = baseDir
            extendedLoggingEnabled = ExperiencePlanStore(context).isEnrolled()
            sessionId = fileTimestamp.format(Date())
            val file = File(baseDir, LOG_FILE_NAME)
            file.parentFile?.mkdirs()
            // A non-empty live file from the previous session is moved into logs/ before the
            // writer opens, so each session starts its own file; archiving after opening would
            // rename a file that is still being written.
            archiveLiveLogIfPresent(file, baseDir)
            // Closing any earlier writer lets init run again without leaving the old handle open.
            writer?.close()
            // Append mode plus autoflush, so each println reaches the file right away and lines
            // written before a crash survive.
            writer = PrintWriter(FileWriter(file, true), true)
            logFile = file
            writesSinceSizeCheck = 0
            synchronized(breadcrumbs) {
                breadcrumbs.clear()
            }
            synchronized(incidentContext) {
                incidentContext.clear()
            }
            // Written last, so the banner lines open the new live file after all state has been
            // reset.
            logSessionBanner(file, "session started")
        }.onFailure {
            Log.w(TAG, "FileLog init failed", it)
        }
    }

    @Synchronized
    fun setExtendedLoggingEnabled(enabled: Boolean) {
        extendedLoggingEnabled = enabled
        // Uses writeAlways, not d, so the toggle is recorded in the file even while extended
        // logging is off.
        writeAlways('I', TAG, "experience plan logging ${if (enabled) "enabled" else "disabled"}", null)
    }

    @Synchronized
    fun installCrashHandler() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        // Skips installing when the current default is already our wrapper or equals the saved
        // previous handler, so repeated calls wrap only once.
        if (current !== previousCrashHandler && current !is LoggingUncaughtExceptionHandler) {
            previousCrashHandler = current
            // The wrapper passes each crash on to the handler it replaced, so the existing crash
            // behaviour still runs after logging.
            Thread.setDefaultUncaughtExceptionHandler(LoggingUncaughtExceptionHandler(current))
            d(TAG, "Installed uncaught exception handler")
        }
    }

    @Synchronized
    fun currentLogFilePath(): String? = logFile?.absolutePath

    @Synchronized
    fun crashLogFilePath(): String? {
        // The path comes only from logDirectory and is not checked for existence; it is null
        // before init.
        val baseDir = logDirectory ?: return null
        return File(File(baseDir, LOG_ARCHIVE_DIR_NAME), CRASH_FILE_NAME).absolutePath
    }

    @Synchronized
    fun hasCrashSnapshot(): Boolean {
        val path = crashLogFilePath() ?: return false
        val file = File(path)
        return file.exists() && file.length() > 0L
    }

    @Synchronized
    fun currentCrashFingerprint(): String? {
        val path = crashLogFilePath() ?: return null
        val file = File(path)
        if (!file.exists() || !file.isFile || file.length() <= 0L) {
            return null
        }
        // Size and modification time joined by a colon, e.g. a 5120-byte snapshot gives "5120:"
        // followed by its mtime, so the value changes whenever the snapshot is rewritten with a
        // different size or time.
        return "${file.length()}:${file.lastModified()}"
    }

    @Synchronized
    fun diagnosticUsageBytes(): Long {
        // The live log sits outside logs/, so adding it to the logs/ tree total (archives, crash
        // snapshot, incidents) counts no file twice.
        val liveLogBytes = logFile?.length()?.coerceAtLeast(0L) ?: 0L
        val archiveDirBytes = logDirectory
            ?.resolve(LOG_ARCHIVE_DIR_NAME)
            ?.let { dir -> directorySizeBytes(dir) }
            ?: 0L
        return liveLogBytes + archiveDirBytes
    }

    @Synchronized
    fun suggestDiagnosticBundleFileName(): String {
        return "actionmoments-diagnostics-${fileTimestamp.format(Date())}.zip"
    }

    @Synchronized
    fun recentDiagnosticExcerpt(maxLinesPerFile: Int = 120): String {
        val sections = mutableListOf<String>()
        val currentLog = logFile
        if (currentLog != null && currentLog.exists() && currentLog.length() > 0L) {
            sections += buildString {
                appendLine("=== $LOG_FILE_NAME ===")
                append(readTail(currentLog, maxLinesPerFile))
            }.trimEnd()
        }
        val crashLog = crashLogFilePath()?.let(::File)
        if (crashLog != null && crashLog.exists() && crashLog.length() > 0L) {
            sections += buildString {
                appendLine("=== $CRASH_FILE_NAME ===")
                append(readTail(crashLog, maxLinesPerFile))
            }.trimEnd()
        }
        // Sections are separated by one blank line.
        return sections.joinToString(separator = "\n\n")
    }

    @Synchronized
    fun exportDiagnosticBundle(targetUri: Uri, maxIncidentFiles: Int = 3): Result<String> {
        // The content resolver needs appContext, so before init this returns a failure without
        // opening the Uri.
        val context = appContext ?: return Result.failure(IllegalStateException("FileLog not initialized"))
        return runCatching {
            val outputStream = context.contentResolver.openOutputStream(targetUri)
                ?: throw IllegalStateException("Cannot open export destination")
            // use closes the stream even when writing throws, and runCatching turns that throw
            // into a failed Result; on success, the value is the suggested bundle name, not the
            // destination.
            outputStream.use { stream ->
                writeDiagnosticBundle(stream, maxIncidentFiles)
            }
        }
    }

    @Synchronized
    fun exportDiagnosticBundle(targetFile: File, maxIncidentFiles: Int = 3): Result<String> {
        return runCatching {
            targetFile.parentFile?.mkdirs()
            // This overload needs no context, but the bundle still draws on logDirectory and
            // logFile, so before init it can hold only the context files and the manifest.
            FileOutputStream(targetFile).use { stream ->
                writeDiagnosticBundle(stream, maxIncidentFiles)
            }
        }
    }

    @Synchronized
    fun clearDiagnosticArtifacts() {
        val baseDir = logDirectory ?: return
        val currentFile = logFile ?: File(baseDir, LOG_FILE_NAME)
        runCatching {
            // The writer is closed before files are deleted or truncated, so no buffered write
            // lands in a removed archive or a just-emptied log.
            writer?.close()
            baseDir.resolve(LOG_ARCHIVE_DIR_NAME).deleteRecursively()
            if (currentFile.exists()) {
                // Truncates in place rather than deleting, so the live log keeps its path and the
                // new writer appends from empty.
                currentFile.writeText("")
            }
            writer = PrintWriter(FileWriter(currentFile, true), true)
            logFile = currentFile
            writesSinceSizeCheck = 0
            synchronized(breadcrumbs) {
                breadcrumbs.clear()
            }
            synchronized(incidentContext) {
                incidentContext.clear()
            }
            logSessionBanner(currentFile, "diagnostics cleared by user")
        }.onFailure {
            Log.w(TAG, "clearDiagnosticArtifacts failed", it)
        }
    }

    /**
     * Values are redacted when stored, not when exported, so readContext returns the redacted text
     * too.
     */
    fun updateContext(section: String, values: Map<String, String?>) {
        synchronized(incidentContext) {
            val sectionValues = incidentContext.getOrPut(section) { mutableMapOf() }
            // Null or blank values remove the key from the section
            values.forEach { (key, value) ->
                if (value.isNullOrBlank()) {
                    sectionValues.remove(key)
                } else {
                    sectionValues[key] = redactForBundle(value)
                }
            }
            // A section left with no keys is removed, so empty sections never appear in
            // context.json or incidents.
            if (sectionValues.isEmpty()) {
                incidentContext.remove(section)
            }
        }
    }

    fun clearContext(section: String) {
        synchronized(incidentContext) {
            incidentContext.remove(section)
        }
    }

    fun readContext(section: String): Map<String, String> {
        synchronized(incidentContext) {
            // toMap returns a copy, so later updates do not change a map the caller already holds.
            return incidentContext[section]?.toMap() ?: emptyMap()
        }
    }

    /**
     * Returns the incident file's absolute path, or null before init or when building or writing
     * the JSON fails.
     */
    fun captureIncident(
        kind: String,
        throwable: Throwable? = null,
        extras: Map<String, String?> = emptyMap(),
    ): String? {
        // Locks the same monitor as the @Synchronized methods, so a capture cannot interleave with
        // rotation, clearing or export.
        synchronized(this) {
            val baseDir = logDirectory ?: return null
            val incidentDir = File(baseDir, LOG_ARCHIVE_DIR_NAME).resolve(INCIDENT_DIR_NAME)
            incidentDir.mkdirs()
            val safeTimestamp = fileTimestamp.format(Date())
            // Characters outside letters, digits, underscore and dash become underscores, e.g.
            // "net fail/x" gives "net_fail_x"; the raw kind is still stored in the JSON.
            val incidentKind = kind.replace(Regex("[^a-zA-Z0-9_-]"), "_")
            // The name has second resolution, so two captures of the same kind within one second
            // share a file and the later one replaces the earlier.
            val incidentFile = File(incidentDir, "incident-$safeTimestamp-$incidentKind.json")
            return runCatching {
                val root = JSONObject()
                root.put("schemaVersion", 1)
                root.put("capturedAt", timestamp.format(Date()))
                root.put("sessionId", sessionId)
                root.put("kind", kind)
                root.put("extendedLoggingEnabled", extendedLoggingEnabled)
                root.put(
                    "app",
                    JSONObject().apply {
                        put("versionName", "2.0.0")
                        put("versionCode", 24)
                        put("flavor", "cn")
                    },
                )
                root.put("device", buildDeviceSnapshot())
                root.put("paths", buildPathSnapshot())
                root.put("runtimeContext", buildContextSnapshot())
                root.put("breadcrumbs", buildBreadcrumbArray())
                // Holds the last 80 live-log lines, each redacted.
                root.put("logExcerpt", buildLogExcerpt())
                val extrasObject = JSONObject()
                // Extras are written in key order, and null or blank values are left out.
                extras.toSortedMap().forEach { (key, value) ->
                    if (!value.isNullOrBlank()) {
                        extrasObject.put(key, redactForBundle(value))
                    }
                }
                root.put("extras", extrasObject)
                throwable?.let {
                    root.put(
                        "throwable",
                        JSONObject().apply {
                            put("type", it.javaClass.name)
                            put("message", redactForBundle(it.message.orEmpty()))
                            put("stackTrace", redactForBundle(Log.getStackTraceString(it)))
                        },
                    )
                }
                // Pretty-printed with an indent of 2.
                incidentFile.writeText(root.toString(2))
                incidentFile.absolutePath
            }.onFailure {
                Log.w(TAG, "captureIncident failed kind=$kind", it)
            }.getOrNull()
        }
    }

    /**
     * d always records a breadcrumb but writes to the file only while extended logging is on,
     * whereas w and e always write.
     */
    fun d(tag: String, message: String) {
        Log.d(tag, message)
        rememberBreadcrumb('D', tag, message)
        if (extendedLoggingEnabled) {
            writeAlways('D', tag, message, null)
        }
    }

    fun w(tag: String, message: String, t: Throwable? = null) {
        if (t != null) {
            Log.w(tag, message, t)
        } else {
            Log.w(tag, message)
        }
        rememberBreadcrumb('W', tag, message)
        writeAlways('W', tag, message, t)
    }

    fun e(tag: String, message: String, t: Throwable? = null) {
        if (t != null) {
            Log.e(tag, message, t)
        } else {
            Log.e(tag, message)
        }
        rememberBreadcrumb('E', tag, message)
        writeAlways('E', tag, message, t)
    }

    @Synchronized
    private fun writeAlways(level: Char, tag: String, message: String, t: Throwable?) {
        // Before init, or after a failed reopen, nothing is written and the size counter does not
        // move.
        val w = writer ?: return
        runCatching {
            val ts = timestamp.format(Date())
            w.print(ts)
            w.print(' ')
            w.print(level)
            w.print('/')
            w.print(tag)
            w.print(": ")
            w.println(message)
            if (t != null) {
                t.printStackTrace(w)
            }
        }
        // Counts write attempts, including ones whose printing threw inside runCatching.
        writesSinceSizeCheck++
        if (writesSinceSizeCheck >= SIZE_CHECK_INTERVAL) {
            writesSinceSizeCheck = 0
            // rotateIfTooLarge is also synchronized; the monitor is reentrant, so it runs while
            // this call still holds the lock.
            rotateIfTooLarge()
        }
    }

    private fun rememberBreadcrumb(level: Char, tag: String, message: String) {
        // The message is cut to 220 characters before redaction, and redaction then runs over the
        // whole line, tag included.
        val line = "${timestamp.format(Date())} $level/$tag: ${message.take(220)}"
        synchronized(breadcrumbs) {
            // Trims to one below the cap before adding, so the deque never holds more than
            // MAX_BREADCRUMBS lines.
            while (breadcrumbs.size >= MAX_BREADCRUMBS) {
                breadcrumbs.removeFirst()
            }
            breadcrumbs.addLast(redactForBundle(line))
        }
    }

    private fun buildBreadcrumbArray(): JSONArray {
        val array = JSONArray()
        synchronized(breadcrumbs) {
            breadcrumbs.forEach { array.put(it) }
        }
        return array
    }

    private fun buildContextSnapshot(): JSONObject {
        val contextRoot = JSONObject()
        synchronized(incidentContext) {
            incidentContext.forEach { (section, values) ->
                val sectionJson = JSONObject()
                // Sorting keys gives a stable order per section, whatever order updateContext
                // stored them in.
                values.toSortedMap().forEach { (key, value) ->
                    sectionJson.put(key, value)
                }
                contextRoot.put(section, sectionJson)
            }
        }
        return contextRoot
    }

    private fun buildDeviceSnapshot(): JSONObject {
        val context = appContext
        return JSONObject().apply {
            put("manufacturer", Build.MANUFACTURER)
            put("brand", Build.BRAND)
            put("model", Build.MODEL)
            put("device", Build.DEVICE)
            put("product", Build.PRODUCT)
            put("sdkInt", Build.VERSION.SDK_INT)
            put("release", Build.VERSION.RELEASE)
            put("locale", Locale.getDefault().toLanguageTag())
            put("packageName", context?.packageName ?: "n/a")
        }
    }

    private fun buildPathSnapshot(): JSONObject {
        return JSONObject().apply {
            put("currentLog", currentLogFilePath() ?: "n/a")
            put("crashLog", crashLogFilePath() ?: "n/a")
        }
    }

    private fun buildLogExcerpt(): JSONArray {
        val array = JSONArray()
        val file = logFile ?: return array
        val tail = ArrayDeque<String>(80)
        // A read failure is ignored, so the excerpt holds whatever lines were read before it,
        // possibly none.
        runCatching {
            file.useLines { lines ->
                lines.forEach { line ->
                    while (tail.size >= 80) {
                        tail.removeFirst()
                    }
                    tail.addLast(redactForBundle(line))
                }
            }
        }
        tail.forEach { array.put(it) }
        return array
    }

    @Synchronized
    private fun writeDiagnosticBundle(outputStream: OutputStream, maxIncidentFiles: Int): String {
        val currentFile = logFile
        val crashPath = crashLogFilePath()
        // The snapshot is included whenever it exists as a file, even if empty, unlike
        // hasCrashSnapshot, which also needs a non-zero length.
        val crashSnapshot = crashPath?.let(::File)?.takeIf { it.exists() && it.isFile }
        val incidentFiles = resolveIncidentFilesForBundle(
            crashSnapshot = crashSnapshot,
            maxIncidentFiles = maxIncidentFiles,
        )
        val fileName = suggestDiagnosticBundleFileName()
        ZipOutputStream(BufferedOutputStream(outputStream)).use { zip ->
            val entriesWritten = mutableListOf<String>()
            if (currentFile != null && currentFile.exists() && currentFile.isFile && currentFile.length() > 0L) {
                writeZipFileEntry(zip, currentFile, LOG_FILE_NAME)
                entriesWritten.add(LOG_FILE_NAME)
            }
            if (crashSnapshot != null) {
                writeZipFileEntry(zip, crashSnapshot, CRASH_FILE_NAME)
                entriesWritten.add(CRASH_FILE_NAME)
            }
            incidentFiles.forEach { incidentFile ->
                val entryName = "$INCIDENT_DIR_NAME/${incidentFile.name}"
                writeZipFileEntry(zip, incidentFile, entryName)
                entriesWritten.add(entryName)
            }
            // context.json is added only when at least one context section exists.
            buildContextSnapshot().takeIf { it.length() > 0 }?.let { contextJson ->
                writeZipTextEntry(zip, "context.json", contextJson.toString(2))
                entriesWritten.add("context.json")
            }
            // The diagnosticsUpload section is exported again as its own file, in addition to
            // appearing inside context.json.
            buildContextSnapshotForSection("diagnosticsUpload")?.let { uploadReceipt ->
                writeZipTextEntry(zip, "upload-receipt.json", uploadReceipt.toString(2))
                entriesWritten.add("upload-receipt.json")
            }
            val manifest = JSONObject().apply {
                put("schemaVersion", 1)
                put("exportedAt", timestamp.format(Date()))
                put("sessionId", sessionId)
                put("extendedLoggingEnabled", extendedLoggingEnabled)
                put(
                    "app",
                    JSONObject().apply {
                        put("versionName", "2.0.0")
                        put("versionCode", 24)
                        put("flavor", "cn")
                    },
                )
                put("device", buildDeviceSnapshot())
                put(
                    "includedEntries",
                    JSONArray().apply { entriesWritten.forEach(::put) },
                )
            }
            writeZipTextEntry(zip, "manifest.json", manifest.toString(2))
        }
        // The name is formatted here, not taken from the destination, so for the Uri overload it
        // may differ from the real target name.
        return fileName
    }

    // Newest incidents first; with a crash snapshot, only incidents close to the crash time are kept
    private fun resolveIncidentFilesForBundle(
        crashSnapshot: File?,
        maxIncidentFiles: Int,
    ): List<File> {
        // Only .json files in logs/incidents count, newest by mtime first; a missing directory or
        // failed listing gives an empty list.
        val incidentFiles = logDirectory
            ?.resolve(LOG_ARCHIVE_DIR_NAME)
            ?.resolve(INCIDENT_DIR_NAME)
            ?.listFiles { file ->
                file.isFile && file.extension.equals("json", ignoreCase = true)
            }
            ?.sortedByDescending { it.lastModified() }
            .orEmpty()
        if (crashSnapshot == null) {
            return incidentFiles.take(maxIncidentFiles)
        }
        val crashCapturedAt = crashSnapshot.lastModified()
        return incidentFiles
            .filter { incidentFile ->
                incidentFile.lastModified() + CRASH_INCIDENT_MATCH_WINDOW_MS >= crashCapturedAt
            }
            .take(maxIncidentFiles)
    }

    private fun directorySizeBytes(directory: File): Long {
        if (!directory.exists()) {
            return 0L
        }
        // Walks nested folders too, so incident files under logs/incidents are counted.
        return directory.walkTopDown()
            .filter { it.isFile }
            .sumOf { file -> file.length().coerceAtLeast(0L) }
    }

    private fun buildContextSnapshotForSection(section: String): JSONObject? {
        synchronized(incidentContext) {
            val values = incidentContext[section] ?: return null
            if (values.isEmpty()) {
                return null
            }
            return JSONObject().apply {
                values.toSortedMap().forEach { (key, value) ->
                    put(key, value)
                }
            }
        }
    }

    private fun writeZipFileEntry(zip: ZipOutputStream, file: File, entryName: String) {
        zip.putNextEntry(ZipEntry(entryName))
        // The file is streamed straight into the open entry, so the entry must be closed before
        // the next putNextEntry.
        file.inputStream().use { input ->
            input.copyTo(zip)
        }
        zip.closeEntry()
    }

    private fun writeZipTextEntry(zip: ZipOutputStream, entryName: String, content: String) {
        zip.putNextEntry(ZipEntry(entryName))
        // Text entries are always encoded as UTF-8.
        zip.write(content.toByteArray(Charsets.UTF_8))
        zip.closeEntry()
    }

    private fun readTail(file: File, maxLines: Int): String {
        val tail = ArrayDeque<String>(maxLines)
        val readResult = runCatching {
            file.useLines { lines ->
                lines.forEach { line ->
                    while (tail.size >= maxLines) {
                        tail.removeFirst()
                    }
                    tail.addLast(line)
                }
            }
        }
        if (readResult.isFailure) {
            // A read failure becomes placeholder text instead of an exception, so one unreadable
            // file does not abort the excerpt.
            return "<failed to read ${file.name}>"
        }
        return tail.joinToString(separator = "\n")
    }

    @Synchronized
    private fun rotateIfTooLarge() {
        val file = logFile ?: return
        // A length that cannot be read counts as 0, so the file is not rotated.
        val size = runCatching { file.length() }.getOrDefault(0L)
        // The cap is 2 × 1024 × 1024 = 2,097,152 bytes.
        if (size < MAX_LOG_BYTES) return
        runCatching {
            writer?.close()
            // If logDirectory is null this throws inside runCatching, so the failure is only
            // logged.
            val baseDir = requireNotNull(logDirectory)
            archiveFile(file, baseDir)
            // archiveFile moved or emptied the file, so a new writer on the same path starts a
            // fresh live log; logFile needs no update.
            writer = PrintWriter(FileWriter(file, true), true)
            logSessionBanner(file, "live log rotated after reaching size cap")
        }.onFailure {
            Log.w(TAG, "FileLog rotate failed", it)
        }
    }

    @Synchronized
    private fun archiveLiveLogIfPresent(file: File, rootDir: File) {
        // A missing or empty file is not archived, so restarts with nothing logged leave no empty
        // archives.
        if (!file.exists() || file.length() <= 0L) return
        archiveFile(file, rootDir)
    }

    @Synchronized
    private fun archiveFile(file: File, rootDir: File) {
        val archiveDir = File(rootDir, LOG_ARCHIVE_DIR_NAME)
        archiveDir.mkdirs()
        val stamp = fileTimestamp.format(Date())
        val archiveFile = File(archiveDir, "session-$stamp.log")
        if (file.exists()) {
            // If rename fails, the content is copied and the original truncated, so the live path
            // is left empty either way.
            val moved = file.renameTo(archiveFile)
            if (!moved) {
                file.copyTo(archiveFile, overwrite = true)
                file.writeText("")
            }
        }
        // Pruning runs after every archive, whether or not a file was moved.
        pruneArchivedLogs(archiveDir)
    }

    @Synchronized
    private fun pruneArchivedLogs(archiveDir: File) {
        // Only session-*.log files are candidates, so the crash snapshot and incident files are
        // never pruned here.
        val files = archiveDir.listFiles { file ->
            file.isFile && file.name.startsWith("session-") && file.name.endsWith(".log")
        }?.sortedByDescending { it.lastModified() }.orEmpty()
        // Keeps the 8 newest archives by mtime and deletes the rest, ignoring failures.
        files.drop(MAX_ARCHIVED_LOGS).forEach { stale ->
            runCatching { stale.delete() }
        }
    }

    @Synchronized
    private fun logSessionBanner(file: File, reason: String) {
        val ts = timestamp.format(Date())
        // Safe calls make the banner a no-op when no writer is open.
        writer?.println("$ts I/FileLog: --- $reason ---")
        writer?.println(
            "$ts I/FileLog: path=${file.absolutePath} crashPath=${crashLogFilePath() ?: "n/a"} " +
                "version=2.0.0(24) " +
                "flavor=cn sessionId=$sessionId experiencePlan=$extendedLoggingEnabled",
        )
    }

    /**
     * Opens with append false, so each crash replaces the previous snapshot and only the latest is
     * kept.
     */
    @Synchronized
    private fun writeCrashSnapshot(thread: Thread, error: Throwable) {
        val baseDir = logDirectory ?: return
        val archiveDir = File(baseDir, LOG_ARCHIVE_DIR_NAME)
        archiveDir.mkdirs()
        val crashFile = File(archiveDir, CRASH_FILE_NAME)
        val result = runCatching {
            PrintWriter(FileWriter(crashFile, false), true).use { crashWriter ->
                val ts = timestamp.format(Date())
                crashWriter.println("$ts E/FileLog: --- uncaught crash captured ---")
                crashWriter.println(
                    "$ts E/FileLog: thread=${thread.name} id=${thread.id} " +
                        "version=2.0.0(24) " +
                        "flavor=cn",
                )
                error.printStackTrace(crashWriter)
            }
        }
        result.onFailure {
            Log.e(TAG, "Failed to write crash snapshot", it)
        }
        // Runs even when the snapshot write failed, so an incident JSON can exist without a
        // matching last-crash.log.
        captureIncident(
            kind = "uncaught-crash",
            throwable = error,
            extras = mapOf(
                "threadName" to thread.name,
                "threadId" to thread.id.toString(),
            ),
        )
    }

    // Masks URLs, file URIs, filesystem paths and SSIDs before they reach exported diagnostics
    private fun redactForBundle(value: String): String {
        // The URL patterns run before the path pattern, so a whole URL becomes one marker; a path
        // needs at least two segments, e.g. "/data/x.log" is masked but "/tmp" is not, and
        // "ssid=Home,ch=6" becomes "ssid=[redacted],ch=6".
        return value
            .replace(Regex("""https?://\S+""", RegexOption.IGNORE_CASE), "[redacted-url]")
            .replace(Regex("""file://\S+""", RegexOption.IGNORE_CASE), "[redacted-file-uri]")
            .replace(Regex("""/(?:[^\s/]+/)+[^\s/]+"""), "[redacted-path]")
            .replace(Regex("""ssid=([^\s,]+)""", RegexOption.IGNORE_CASE), "ssid=[redacted]")
    }

    private class LoggingUncaughtExceptionHandler(
        private val delegate: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        /**
         * The e call goes first, so the crash line is already in the file and breadcrumbs when the
         * snapshot and incident are built; the previous handler, if any, runs last.
         */
        override fun uncaughtException(thread: Thread, error: Throwable) {
            e(TAG, "Uncaught exception on thread=${thread.name}", error)
            writeCrashSnapshot(thread, error)
            delegate?.uncaughtException(thread, error)
        }
    }

    /**
     * Read by rotateIfTooLarge, which archives the live log once its length reaches this value.
     */
    private const val MAX_LOG_BYTES = 2L * 1024L * 1024L
}
