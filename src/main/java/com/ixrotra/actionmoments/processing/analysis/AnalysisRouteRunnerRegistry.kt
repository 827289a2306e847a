/*
 * Indexes runners by their route. When two runners share a route the later one in the list wins,
 * and asking for an unregistered route throws IllegalArgumentException.
 */
package com.ixrotra.actionmoments.processing.analysis

class AnalysisRouteRunnerRegistry(runners: List<AnalysisRouteRunner>) {
    private val runnersByRoute = runners.associateBy { it.route }

    fun runnerFor(route: AnalysisRoute): AnalysisRouteRunner {
        return requireNotNull(runnersByRoute[route]) {
            "Missing AnalysisRouteRunner for route=$route"
        }
    }
}
