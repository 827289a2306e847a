/*
 * Readiness of a remembered camera option: joinable, awaiting hotspot, or hotspot timed out.
 */
package com.ixrotra.actionmoments.camera

enum class RemoteCameraOptionAvailability {
    CONNECTABLE,
    WAITING_WIFI,
    WIFI_TIMEOUT,
}
