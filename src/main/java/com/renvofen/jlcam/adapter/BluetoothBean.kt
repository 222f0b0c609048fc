/*
 * Holds a Bluetooth device's display name, which may be null, and its address.
 */
package com.renvofen.jlcam.adapter

data class BluetoothBean(
    var name: String?,
    var address: String
)
