/*
 * Accepts a Bluetooth device only when its reported name starts with the given prefix,
 * case-sensitively.
 */
package com.ixvaza.reader.scanner.bluetooth.scanner

import android.bluetooth.BluetoothDevice

internal class BluetoothDeviceFilterPrefix(private val prefix: String) : BluetoothDeviceFilter {
    override fun isValid(device: BluetoothDevice): Boolean {
        return device.name.startsWith(prefix)
    }
}
