/*
 * Keeps up to 12 camera Wi-Fi credentials as one JSON array string in private SharedPreferences.
 * Each public call trims the SSID, ignores blank input and reloads the whole array; saves and
 * clears rewrite it in full. A save drops any entry with the same SSID (ignoring case) and puts
 * the new entry first, so the list stays ordered by last save.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Camera Wi-Fi passwords that connected once, by SSID (case-insensitive), newest first.
 */
class CameraWifiCredentialStore(
    context: Context,
) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun findBySsid(ssid: String?): CameraWifiCredential? {
        val normalizedSsid = ssid?.trim().orEmpty()
        if (normalizedSsid.isBlank()) return null
        // The first match is the most recently saved one for that SSID, since saves remove older
        // duplicates.
        return loadAll().firstOrNull { it.ssid.equals(normalizedSsid, ignoreCase = true) }
    }

    fun saveCredential(ssid: String?, cameraDisplayName: String, password: String) {
        val normalizedSsid = ssid?.trim().orEmpty()
        if (normalizedSsid.isBlank() || password.isBlank()) return
        val entry = CameraWifiCredential(normalizedSsid, cameraDisplayName, password, System.currentTimeMillis())
        // With 12 entries stored, saving a new SSID cuts the oldest, last entry. Re-saving an
        // existing SSID moves it to the front without growing the list.
        persist((listOf(entry) + loadAll().filterNot { it.ssid.equals(normalizedSsid, ignoreCase = true) }).take(MAX_RECORDS))
    }

    fun clearBySsid(ssid: String?) {
        val normalizedSsid = ssid?.trim().orEmpty()
        if (normalizedSsid.isBlank()) return
        persist(loadAll().filterNot { it.ssid.equals(normalizedSsid, ignoreCase = true) })
    }

    private fun loadAll(): List<CameraWifiCredential> {
        // Missing or unparsable stored text gives an empty list instead of an error. Items that
        // are not objects, or that lack an SSID or password, are skipped.
        val array = runCatching { JSONArray(prefs.getString(KEY_CREDENTIALS, null) ?: "[]") }.getOrDefault(JSONArray())
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            CameraWifiCredential(
                ssid = item.optString("ssid"),
                cameraDisplayName = item.optString("cameraDisplayName"),
                password = item.optString("password"),
                lastVerifiedAtEpochMs = item.optLong("lastVerifiedAtEpochMs"),
            ).takeIf { it.ssid.isNotBlank() && it.password.isNotBlank() }
        }
    }

    private fun persist(entries: List<CameraWifiCredential>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(
                JSONObject()
                    .put("ssid", entry.ssid)
                    .put("cameraDisplayName", entry.cameraDisplayName)
                    .put("password", entry.password)
                    .put("lastVerifiedAtEpochMs", entry.lastVerifiedAtEpochMs),
            )
        }
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // a following loadAll sees the change.
        prefs.edit().putString(KEY_CREDENTIALS, array.toString()).apply()
    }

    private companion object {
        const val PREFS_NAME = "camera_wifi_credentials"
        const val KEY_CREDENTIALS = "credentials"
        const val MAX_RECORDS = 12
    }
}
