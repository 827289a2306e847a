/*
 * Pairs a device name with its address, compared by value.
 */
package com.ixrotra.actionmoments.camera

data class RemoteCameraBleDevice(
    val name: String,
    val address: String
)
