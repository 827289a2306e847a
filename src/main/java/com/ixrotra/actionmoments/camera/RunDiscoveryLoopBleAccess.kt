/*
 * Fetches Wi-Fi access over BLE on the IO dispatcher. If the session still counts gen as its
 * active flow, it folds the result into coordinator state. A null result or a failed fetch leaves
 * the state unchanged.
 */
package com.ixrotra.actionmoments.camera

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RunDiscoveryLoopBleAccess(
    private val session: RemoteCameraSession,
    private val gen: Long,
    private val request: RemoteCameraBlePrefetchRequest,
    private val adapter: RemoteCameraBleAdapter,
) {
    suspend operator fun invoke() {
        try {
            // A failed fetch is ignored; cancellation is passed on.
            val accessResult =
                try {
                    withContext(Dispatchers.IO) { com.ixrotra.actionmoments.camera.BleAccessFetch(adapter, request)() }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Throwable) {
                    null
                }
            // Results that belong to a flow that is no longer active are dropped, not written.
            if (accessResult != null && session.isActiveFlow(gen)) {
                session.coordinatorState =
                    session.remoteCameraCoordinator.rememberBleAccessResult(
                        session.coordinatorState,
                        request.connectMode,
                        request.device.address,
                        accessResult,
                    )
            }
        } finally {
            // Clears this connect mode's job entry whether the fetch succeeded, failed or was
            // cancelled.
            session.bleAccessJobs.put(request.connectMode, null)
        }
    }
}
