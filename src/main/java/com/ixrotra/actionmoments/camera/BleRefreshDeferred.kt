/*
 * Runs the coordinator's BLE device refresh once for a tick, passing it the tick's time and state
 * along with a fixed 8_000L argument.
 */
package com.ixrotra.actionmoments.camera

import java.util.concurrent.CancellationException

internal class BleRefreshDeferred(
    private val session: RemoteCameraSession,
    private val now: Long,
    private val stateForThisTick: RemoteCameraCoordinatorState,
) {
    // Falls back to the unchanged state when the refresh fails.
    suspend operator fun invoke(): RemoteCameraCoordinatorState =
        try {
            session.remoteCameraCoordinator.refreshBleDevicesIfNeeded(
                now,
                stateForThisTick,
                8_000L,
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine stops it instead of returning the old
            // state.
            throw e
        } catch (_: Throwable) {
            stateForThisTick
        }
}
