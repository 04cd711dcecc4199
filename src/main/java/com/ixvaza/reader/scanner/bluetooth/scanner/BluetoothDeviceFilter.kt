package com.ixvaza.reader.scanner.bluetooth.scanner

import android.bluetooth.BluetoothDevice

/**
 * Decides which found devices a scanner service publishes.
 */
interface BluetoothDeviceFilter {
    fun isValid(device: BluetoothDevice): Boolean
}
