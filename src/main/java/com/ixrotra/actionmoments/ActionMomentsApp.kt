/*
 * Applies the user-chosen app language, sets up logging and the analysis cache size limit at
 * startup, and deletes the on-disk analysis video cache both at launch and after the app has
 * stayed in the background for a while. The lifecycle callbacks registered in onCreate keep a
 * count of started activities. When that count falls to zero, a delayed cleanup is posted on the
 * main handler, and any activity start cancels it. In onCreate, logging is initialised before the
 * first clear, so the launch-time clear is written to the log.
 */
package com.ixrotra.actionmoments

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.ixrotra.actionmoments.camera.CameraAnalysisCachePolicy
import com.ixrotra.actionmoments.util.AnalysisCacheSettingsStore
import com.ixrotra.actionmoments.util.AppLanguageManager
import com.ixrotra.actionmoments.util.ExperiencePlanStore
import com.ixrotra.actionmoments.util.FileLog
import java.io.File

class ActionMomentsApp : Application() {
    /**
     * Bound to the main looper, where lifecycle callbacks also run, so the counter and the pending
     * cleanup are only touched from one thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Activities started but not yet stopped; zero means none is visible.
     */
    private var startedActivityCount = 0
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the cleanup that postDelayed
     * queued.
     */
    private val cacheCleanupRunnable = Runnable {
        clearAnalysisCache()
    }

    override fun attachBaseContext(base: Context) {
        // Wrapping here makes resources read during startup already use the chosen language.
        super.attachBaseContext(AppLanguageManager.wrap(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A null result means no language was chosen, so the system configuration is left
        // untouched.
        val selectedLanguage = AppLanguageManager.current(this) ?: return
        // A copy is adjusted, so the Configuration object passed in by the system is not modified.
        val correctedConfig = Configuration(newConfig).apply {
            setLocale(selectedLanguage.locale)
            setLayoutDirection(selectedLanguage.locale)
        }
        resources.updateConfiguration(correctedConfig, resources.displayMetrics)
    }

    override fun onCreate() {
        super.onCreate()
        ExperiencePlanStore(this).clearDisabledFlavorState()
        // The stored cache limit is pushed into the shared policy object during startup.
        CameraAnalysisCachePolicy.updateCacheLimitBytes(
            AnalysisCacheSettingsStore(this).loadResolvedLimitBytes(),
        )
        FileLog.init(this)
        FileLog.installCrashHandler()
        FileLog.d("App", "onCreate log=${FileLog.currentLogFilePath() ?: "n/a"} crash=${FileLog.crashLogFilePath() ?: "n/a"}")
        FileLog.d("App", "onCreate clearing analysis cache")
        // Removes analysis files left behind by an earlier process.
        clearAnalysisCache()

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                FileLog.d("Lifecycle", "created activity=${activity.javaClass.simpleName} restoring=${savedInstanceState != null}")
            }

            override fun onActivityStarted(activity: Activity) {
                startedActivityCount += 1
                FileLog.d("Lifecycle", "started activity=${activity.javaClass.simpleName} startedCount=$startedActivityCount")
                // Coming back within the delay cancels the cleanup, so the cache survives a short
                // trip away from the app.
                mainHandler.removeCallbacks(cacheCleanupRunnable)
            }

            override fun onActivityResumed(activity: Activity) {
                FileLog.d("Lifecycle", "resumed activity=${activity.javaClass.simpleName}")
            }

            override fun onActivityPaused(activity: Activity) {
                FileLog.d("Lifecycle", "paused activity=${activity.javaClass.simpleName}")
            }

            override fun onActivityStopped(activity: Activity) {
                // An activity recreated for a configuration change still decrements but schedules no
                // cleanup; its restart would otherwise look like the app leaving the foreground.
                // Clamped at zero so an unmatched stop cannot drive the count negative and block
                // the next background check.
                startedActivityCount = (startedActivityCount - 1).coerceAtLeast(0)
                FileLog.d("Lifecycle", "stopped activity=${activity.javaClass.simpleName} startedCount=$startedActivityCount")
                if (startedActivityCount == 0 && !activity.isChangingConfigurations) {
                    // Removing first ensures at most one cleanup is pending at a time.
                    mainHandler.removeCallbacks(cacheCleanupRunnable)
                    FileLog.d("Lifecycle", "app entered background scheduling cache cleanup delayMs=$APP_BACKGROUND_CACHE_CLEAR_DELAY_MS")
                    mainHandler.postDelayed(cacheCleanupRunnable, APP_BACKGROUND_CACHE_CLEAR_DELAY_MS)
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                FileLog.d("Lifecycle", "saveInstanceState activity=${activity.javaClass.simpleName}")
            }

            override fun onActivityDestroyed(activity: Activity) {
                FileLog.d("Lifecycle", "destroyed activity=${activity.javaClass.simpleName}")
            }
        })
    }

    private fun clearAnalysisCache() {
        // The initializer still reads the Context cacheDir property, because the local name is not
        // in scope until after its declaration.
        val cacheDir = File(cacheDir, "analysis-video-cache")
        if (!cacheDir.exists()) return
        FileLog.d("App", "clearAnalysisCache dir=${cacheDir.absolutePath}")
        CameraAnalysisCachePolicy.clearAllAnalysisCache(cacheDir)
    }

    private companion object {
        /**
         * 2 × 60 × 1000 = 120000 ms, which is two minutes in the background before the cache is
         * cleared.
         */
        const val APP_BACKGROUND_CACHE_CLEAR_DELAY_MS = 2 * 60 * 1000L
    }
}
