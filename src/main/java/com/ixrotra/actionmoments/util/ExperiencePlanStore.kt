/*
 * Stores experience-plan enrollment, incident upload permission and the fingerprint of the last
 * uploaded crash in a private SharedPreferences file. When nothing is stored, the getters return
 * false or null.
 */
package com.ixrotra.actionmoments.util

import android.content.Context

/** 封装体验改进计划的本地配置状态。*/
class ExperiencePlanStore(context: Context) {
    /**
     * Only the application context is kept, so the store does not hold the Context passed in.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 是否已加入体验改进计划。*/
    fun isEnrolled(): Boolean = prefs.getBoolean(KEY_ENROLLED, false)

    /** 保存加入状态。*/
    fun setEnrolled(enrolled: Boolean) {
        // apply updates the in-memory value at once and writes it to disk in the background, so a
        // later read in the same process sees the new value.
        prefs.edit().putBoolean(KEY_ENROLLED, enrolled).apply()
    }

    /** 读取体验计划事件上传权限。*/
    fun isIncidentUploadAllowed(): Boolean = prefs.getBoolean(KEY_ALLOW_INCIDENT_UPLOAD, false)

    /** 保存体验计划事件上传权限。*/
    fun setIncidentUploadAllowed(allowed: Boolean) {
        prefs.edit().putBoolean(KEY_ALLOW_INCIDENT_UPLOAD, allowed).apply()
    }

    /** 当前渠道无需清理额外状态。*/
    fun clearDisabledFlavorState() = Unit

    /** 读取最近一次已成功上传的 crash 指纹。*/
    fun lastUploadedCrashFingerprint(): String? =
        prefs.getString(KEY_LAST_UPLOADED_CRASH_FINGERPRINT, null)?.takeIf { it.isNotBlank() }

    /** 保存最近一次已成功上传的 crash 指纹。*/
    fun setLastUploadedCrashFingerprint(fingerprint: String?) {
        // A null or blank fingerprint removes the key, so the getter then returns null; it also
        // filters out blank values already stored.
        prefs.edit().apply {
            if (fingerprint.isNullOrBlank()) {
                remove(KEY_LAST_UPLOADED_CRASH_FINGERPRINT)
            } else {
                putString(KEY_LAST_UPLOADED_CRASH_FINGERPRINT, fingerprint)
            }
        }.apply()
    }

    /**
     * These key names decide where the values are stored, so renaming one loses the value saved
     * under the old name.
     */
    private companion object {
        /** 体验计划本地配置文件名。*/
        const val PREFS_NAME = "experience_plan"

        /** 已加入体验改进计划的配置键。*/
        const val KEY_ENROLLED = "enrolled"

        /** 体验计划事件上传权限的配置键。*/
        const val KEY_ALLOW_INCIDENT_UPLOAD = "allow_incident_upload"

        /** 最近一次成功提交 crash 的指纹配置键。*/
        const val KEY_LAST_UPLOADED_CRASH_FINGERPRINT = "last_uploaded_crash_fingerprint"
    }
}
