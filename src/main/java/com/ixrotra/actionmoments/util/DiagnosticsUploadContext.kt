/*
 * Converts diagnostics upload state to a flat map of string keys and back.
 * buildDiagnosticsUploadContext writes a fixed set of keys, leaving a value null when it is
 * absent. parseDiagnosticsUploadContext reads such a map into a DiagnosticsUploadSnapshot and
 * treats blank strings like missing ones. It accepts only non-null values, so null entries must be
 * dropped before it is called.
 */
package com.ixrotra.actionmoments.util

const val DIAGNOSTICS_UPLOAD_CONTEXT_SECTION = "diagnosticsUpload"

fun buildDiagnosticsUploadContext(
    status: String,
    userInitiated: Boolean,
    crashFingerprint: String?,
    receipt: DiagnosticsUploadClient.Receipt? = null,
    errorMessage: String? = null,
    updatedAtMs: Long = System.currentTimeMillis()
): Map<String, String?> {
    // Each key is written even when its value is null, so a map built without a receipt still
    // holds the receipt keys, set to null.
    return buildMap<String, String?> {
        this["status"] = status
        this["userInitiated"] = userInitiated.toString()
        this["updatedAtMs"] = updatedAtMs.toString()
        this["crashFingerprint"] = crashFingerprint
        this["errorMessage"] = errorMessage
        this["incidentId"] = receipt?.incidentId
        this["bundleName"] = receipt?.bundleName
        this["source"] = receipt?.source
        this["pathname"] = receipt?.pathname
        // The size is stored as decimal text, and the parser reads it back with toLongOrNull.
        this["sizeBytes"] = receipt?.size?.toString()
    }
}

fun parseDiagnosticsUploadContext(values: Map<String, String>): DiagnosticsUploadSnapshot? {
    // A missing or blank status yields no snapshot at all.
    val status = values["status"]?.takeIf { it.isNotBlank() } ?: return null
    // userInitiated is true only for the exact text "true". The receipt is built only when
    // incidentId, bundleName and source are non-blank and sizeBytes parses as a Long; otherwise
    // return@let yields a null receipt, while pathname may be absent. An unparseable updatedAtMs
    // becomes null.
    return DiagnosticsUploadSnapshot(
        status = status,
        userInitiated = values["userInitiated"]?.toBooleanStrictOrNull() ?: false,
        crashFingerprint = values["crashFingerprint"]?.takeIf { it.isNotBlank() },
        receipt = values["incidentId"]
            ?.takeIf { it.isNotBlank() }
            ?.let { incidentId ->
                DiagnosticsUploadClient.Receipt(
                    incidentId = incidentId,
                    bundleName = values["bundleName"]?.takeIf { it.isNotBlank() } ?: return@let null,
                    source = values["source"]?.takeIf { it.isNotBlank() } ?: return@let null,
                    pathname = values["pathname"]?.takeIf { it.isNotBlank() },
                    size = values["sizeBytes"]?.toLongOrNull() ?: return@let null
                )
            },
        errorMessage = values["errorMessage"]?.takeIf { it.isNotBlank() },
        updatedAtMs = values["updatedAtMs"]?.toLongOrNull()
    )
}
