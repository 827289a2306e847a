/*
 * Record of one remembered camera network: SSID, display name, storage URI, last success time.
 */
package com.ixrotra.actionmoments.camera

data class CameraConnectionKnowledge(
    val ssid: String,
    val cameraDisplayName: String,
    val storageUri: String,
    val lastSuccessAtEpochMs: Long,
)
