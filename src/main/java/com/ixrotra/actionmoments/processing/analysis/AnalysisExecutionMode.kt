/*
 * Names the four execution modes that AnalysisPlanResolver copies unchanged into each
 * AnalysisPlan.
 */
package com.ixrotra.actionmoments.processing.analysis

enum class AnalysisExecutionMode {
    ONE_SHOT,
    STREAMING,
    FAST_THEN_CONTINUE,
    FAST_THEN_REFINED
}
