/*
 * Counts feedback events per action in private SharedPreferences and turns those counts, plus a
 * feedback count and fused bias supplied by the caller, into a JSON telemetry object. record bumps
 * the running total and one per-action counter in a single edit. buildSnapshot reads them back,
 * sums them into positive and negative groups, and nests the groups next to the four bias fields.
 * Only the action of each event is used; clip id, timestamp and signal profile are not stored. The
 * feedbackCount written out is whatever the caller passes, so it can differ from the stored total.
 */
package com.ixrotra.actionmoments.feedback

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * 反馈遥测器：聚合反馈统计，并构建含当前融合 paramSnapshot 的遥测快照（不含原始动作序列）。
 *
 * 快照只包含：
 *  - schemaVersion
 *  - feedbackCount: 有效反馈数
 *  - feedbackStats: { total, positive, negative }
 *  - paramSnapshot: 当前融合后偏置参数
 */
class FeedbackTelemetry(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 记录一次反馈事件到聚合统计 */
    fun record(event: UserFeedbackEvent) {
        // The when is a value with no else branch, so a new FeedbackAction will not compile until
        // it gets a key here; it must also be added to one of the sums in buildSnapshot.
        val field = when (event.action) {
            FeedbackAction.EXPORTED -> KEY_EXPORTED
            FeedbackAction.MANUAL_TRIM -> KEY_MANUAL_TRIM
            FeedbackAction.DEPTH_UPGRADED -> KEY_DEPTH_UPGRADED
            FeedbackAction.LOOP_PLAY -> KEY_LOOP_PLAY
            FeedbackAction.DELETED -> KEY_DELETED
            FeedbackAction.QUICK_SKIP -> KEY_QUICK_SKIP
        }
        // 仅累计计数到 prefs，不保存时间序列
        prefs.edit()
            .putInt(KEY_TOTAL, prefs.getInt(KEY_TOTAL, 0) + 1)
            .putInt(field, prefs.getInt(field, 0) + 1)
            .apply()
    }

    /** 构建遥测 JSON（不含原始数据） */
    fun buildSnapshot(schemaVersion: Int = 1, feedbackCount: Int, fusedBias: LocalParamBias): JSONObject {
        val total = prefs.getInt(KEY_TOTAL, 0)
        // The four counters here are the actions whose signalWeight is above zero, and the two
        // below are those under zero. For example, 3 exports, 1 trim and 2 deletes give positive
        // 4, negative 2 and total 6.
        val positive = prefs.getInt(KEY_EXPORTED, 0) + prefs.getInt(KEY_MANUAL_TRIM, 0) +
                prefs.getInt(KEY_DEPTH_UPGRADED, 0) + prefs.getInt(KEY_LOOP_PLAY, 0)
        val negative = prefs.getInt(KEY_DELETED, 0) + prefs.getInt(KEY_QUICK_SKIP, 0)
        return JSONObject().apply {
            put("schemaVersion", schemaVersion)
            put("feedbackCount", feedbackCount)
            put("feedbackStats", JSONObject().apply {
                put("total", total)
                put("positive", positive)
                put("negative", negative)
            })
            put("paramSnapshot", JSONObject().apply {
                put("personActionBias", fusedBias.personActionBias)
                put("motionThresholdBias", fusedBias.motionThresholdBias)
                put("cameraMotionBias", fusedBias.cameraMotionBias)
                put("sparseThresholdBias", fusedBias.sparseThresholdBias)
            })
        }
    }

    companion object {
        /**
         * This file name differs from the learner's, so LocalParamLearner.reset leaves these
         * counters untouched.
         */
        private const val PREFS_NAME = "feedback_telemetry"
        private const val KEY_TOTAL = "count_total"
        private const val KEY_EXPORTED = "count_exported"
        private const val KEY_MANUAL_TRIM = "count_manual_trim"
        private const val KEY_DEPTH_UPGRADED = "count_depth_upgraded"
        private const val KEY_LOOP_PLAY = "count_loop_play"
        private const val KEY_DELETED = "count_deleted"
        private const val KEY_QUICK_SKIP = "count_quick_skip"
    }
}
