/*
 * A Bluetooth device's name and address, compared by value as a data class.
 */
package com.ixrotra.actionmoments.camera

data class GoProBleDevice(
    val name: String,
    val address: String
)
