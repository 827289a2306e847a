/*
 * Binds the flat recall route to flat video media mode as a stateless singleton.
 */
package com.ixrotra.actionmoments.processing.analysis

object FlatRecallSignalPolicy : RecallSignalPolicy {
    override val route: AnalysisRoute = AnalysisRoute.RECALL_V2_FLAT
    override val mediaMode: AnalysisMediaMode = AnalysisMediaMode.FLAT_VIDEO
}
