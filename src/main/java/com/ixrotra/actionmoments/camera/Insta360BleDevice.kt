/*
 * A plain name-and-address record, compared by value as a data class.
 */
package com.ixrotra.actionmoments.camera

data class Insta360BleDevice(
    val name: String,
    val address: String
)
