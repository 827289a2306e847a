/*
 * Keeps one USB folder tree chosen through the Storage Access Framework: its URI string sits in
 * private SharedPreferences, while the read grant itself is held by the ContentResolver.
 * persistUsbTreeUri takes the grant before saving the string, getPersistedUsbTreeUri returns the
 * URI only while a matching read grant remains, and clearPersistedUsbTreeUri removes the string
 * and then releases the grant.
 */
package com.ixrotra.actionmoments.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ixrotra.actionmoments.util.FileLog

internal object UsbSafAccess {
    private const val PREFS_NAME = "usb_saf_prefs"
    private const val KEY_TREE_URI = "tree_uri"

    fun getPersistedUsbTreeUri(context: Context): Uri? {
        // 从本地读取用户授权过的 USB 根目录，并确认读取权限仍然有效；失效时清除本地记录。
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_TREE_URI, null) ?: return null
        // A stored string that fails to parse is removed, so later calls do not hit it again.
        val uri = runCatching { Uri.parse(raw) }.getOrNull() ?: run {
            prefs.edit().remove(KEY_TREE_URI).apply()
            return null
        }
        // The grant must match the parsed Uri and carry read access, so a grant for another tree
        // or a write-only grant does not count.
        val hasPermission = context.contentResolver.persistedUriPermissions.any { info ->
            info.uri == uri && info.isReadPermission
        }
        if (!hasPermission) {
            FileLog.d("UsbSafAccess", "persisted uri no longer granted, clearing uri=$uri")
            prefs.edit().remove(KEY_TREE_URI).apply()
            return null
        }
        return uri
    }

    fun persistUsbTreeUri(context: Context, uri: Uri): Boolean {
        // SAF 授权成功后再保存 URI；SharedPreferences 只负责索引，真正的读取权限由 ContentResolver 保持。
        val appContext = context.applicationContext
        val resolver = appContext.contentResolver
        // If taking the grant throws, the preference write is skipped and false is returned, so
        // the stored string never points at a tree that was not granted.
        return runCatching {
            resolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_TREE_URI, uri.toString())
                .apply()
            FileLog.d("UsbSafAccess", "persisted usb tree uri=$uri")
            true
        }.onFailure { throwable ->
            val reason = throwable.message ?: throwable.javaClass.simpleName
            FileLog.w("UsbSafAccess", "failed to persist tree uri=$uri reason=$reason", throwable)
        }.getOrDefault(false)
    }

    fun clearPersistedUsbTreeUri(context: Context) {
        // 同时释放旧 URI 权限并删除本地索引。
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_TREE_URI, null)
        // The string is removed before the release attempt, so it is gone even if parsing or the
        // release then fails.
        prefs.edit().remove(KEY_TREE_URI).apply()
        // With no stored string there is no grant to release, so the method returns without
        // logging.
        val uri = runCatching { raw?.let(Uri::parse) }.getOrNull() ?: return
        // A failed release is only logged, and clearing still finishes.
        runCatching {
            appContext.contentResolver.releasePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }.onFailure { throwable ->
            val reason = throwable.message ?: throwable.javaClass.simpleName
            FileLog.w("UsbSafAccess", "failed to release persisted tree uri=$uri reason=$reason", throwable)
        }
        FileLog.d("UsbSafAccess", "cleared persisted usb tree uri=$uri")
    }
}
