/*
 * Builds locale-specific contexts from a language choice, but the stored tag is read and ignored.
 * As a result, current, wrap and apply all resolve to ZH_CN. apply always writes the default tag,
 * whatever choice is passed, then recreates the activity so wrap runs again. toggle does nothing.
 */
package com.ixrotra.actionmoments.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * 纯 Kotlin 的应用内语言切换：当前固定使用默认语言（中文），偏好持久化到
 * SharedPreferences，并通过 [Activity.recreate] 立即生效。
 *
 * 调用方应在 `Application` / `AppCompatActivity` 的 `attachBaseContext` 里
 * `wrap(newContext)` 把 base context 替换成带语言配置的版本。
 */
object AppLanguageManager {

    /** 应用支持的语言。 */
    enum class Choice(val tag: String, val locale: Locale) {
        // 默认应用语言（中文）
        ZH_CN("zh-CN", Locale.SIMPLIFIED_CHINESE),

        // 英语
        EN("en", Locale.ENGLISH);

        companion object {
            /**
             * The match ignores case, so "ZH-cn" also gives ZH_CN. A null tag gives null.
             */
            fun fromTag(tag: String?): Choice? = entries.firstOrNull { it.tag.equals(tag, ignoreCase = true) }
        }
    }

    private const val PREFS_NAME = "app_language"
    private const val KEY_TAG = "tag"

    private fun defaultChoice(): Choice? = Choice.fromTag("zh-CN".takeUnless { it.isBlank() })

    fun current(context: Context): Choice? {
        val prefs = (context.applicationContext ?: context)
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        Choice.fromTag(prefs.getString(KEY_TAG, null))
        // 忽略已保存的偏好，始终使用默认语言（ZH_CN）
        return defaultChoice()
    }

    /** 给 [base] 叠加 app 内语言偏好；没有语言偏好时返回原 context。 */
    fun wrap(base: Context): Context {
        val choice = current(base) ?: return base
        // This changes the process-wide default locale, not only the returned context, so
        // formatting elsewhere follows it too.
        Locale.setDefault(choice.locale)
        // The base configuration is copied so that its other settings are kept and only the locale
        // and layout direction change.
        val config = Configuration(base.resources.configuration).apply {
            setLocale(choice.locale)
            setLayoutDirection(choice.locale)
        }
        return base.createConfigurationContext(config)
    }

    /** 写入偏好并重建 [activity]，使新语言与新布局立即生效。 */
    fun apply(activity: Activity, choice: Choice) {
        // 强制默认语言为中文
        val resolvedChoice = defaultChoice()
        val editor = activity.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
        // The tag is only removed if the default tag somehow fails to match an entry.
        if (resolvedChoice == null) {
            editor.remove(KEY_TAG)
        } else {
            editor.putString(KEY_TAG, resolvedChoice.tag)
        }
        editor.apply()
        activity.recreate()
    }

    /** 不做任何切换。 */
    fun toggle(activity: Activity) {
        // 保持应用默认语言为中文，不做切换
    }
}
