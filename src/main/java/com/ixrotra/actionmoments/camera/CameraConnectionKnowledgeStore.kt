/*
 * Keeps a small, most-recent-first list of camera networks that connected successfully, stored as
 * one JSON array string in private SharedPreferences. Recording reads the whole list, drops any
 * entry with the same SSID ignoring case, puts the new one first, trims to the cap and writes it
 * back. Lookups parse the stored string again on each call, so they see the latest write.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class CameraConnectionKnowledgeStore(
    context: Context,
) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun recordSuccessfulConnection(
        ssid: String,
        cameraDisplayName: String,
        storageUri: String,
        recordedAtEpochMs: Long = System.currentTimeMillis(),
    ) {
        val normalizedSsid = ssid.trim().trim()
        // A blank SSID or storage URI is ignored and nothing is written; the display name is not
        // checked here.
        if (normalizedSsid.isBlank() || storageUri.isBlank()) {
            return
        }

        // Case-insensitive replace: with stored [Cam1, Cam2], recording "cam2" yields [cam2,
        // Cam1], with the newest at index 0.
        val updated = loadAll()
            .filterNot { it.ssid.equals(normalizedSsid, ignoreCase = true) }
            .toMutableList()
        updated.add(
            0,
            CameraConnectionKnowledge(
                ssid = normalizedSsid,
                cameraDisplayName = cameraDisplayName,
                storageUri = storageUri,
                lastSuccessAtEpochMs = recordedAtEpochMs,
            ),
        )

        // Keeping only the first 12 drops the oldest entries from the end.
        persist(updated.take(MAX_RECORDS))
    }

    fun getKnownDirectSsids(): Set<String> = loadAll().map { it.ssid }.toSet()

    fun findBySsid(ssid: String?): CameraConnectionKnowledge? {
        // Null becomes empty, so null and blank SSIDs both return null without reading storage.
        val normalizedSsid = ssid?.trim().orEmpty()
        if (normalizedSsid.isBlank()) {
            return null
        }
        return loadAll().firstOrNull { it.ssid.equals(normalizedSsid, ignoreCase = true) }
    }

    internal fun loadAll(): List<CameraConnectionKnowledge> {
        val raw = prefs.getString(KEY_KNOWN_CONNECTIONS, null).orEmpty()
        if (raw.isBlank()) {
            return emptyList()
        }

        // Malformed JSON yields an empty list, so the next recording replaces the stored data with
        // just the new entry.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val ssid = item.optString("ssid").trim()
                    val cameraDisplayName = item.optString("cameraDisplayName").trim()
                    val storageUri = item.optString("storageUri").trim()
                    // A missing timestamp reads as 0.
                    val lastSuccessAtEpochMs = item.optLong("lastSuccessAtEpochMs")
                    // Entries lacking an SSID, display name or storage URI are skipped.
                    if (ssid.isBlank() || cameraDisplayName.isBlank() || storageUri.isBlank()) {
                        continue
                    }
                    add(
                        CameraConnectionKnowledge(
                            ssid = ssid,
                            cameraDisplayName = cameraDisplayName,
                            storageUri = storageUri,
                            lastSuccessAtEpochMs = lastSuccessAtEpochMs,
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun persist(entries: List<CameraConnectionKnowledge>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(
                JSONObject()
                    .put("ssid", entry.ssid)
                    .put("cameraDisplayName", entry.cameraDisplayName)
                    .put("storageUri", entry.storageUri)
                    .put("lastSuccessAtEpochMs", entry.lastSuccessAtEpochMs),
            )
        }
        // apply() writes to disk asynchronously, while the in-memory preferences update at once.
        prefs.edit().putString(KEY_KNOWN_CONNECTIONS, array.toString()).apply()
    }

    private companion object {
        const val PREFS_NAME = "camera_connection_knowledge"
        const val KEY_KNOWN_CONNECTIONS = "known_connections"
        const val MAX_RECORDS = 12
    }
}
