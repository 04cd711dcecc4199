/*
 * Makes a BluetoothDeviceFilterPrefix for a given prefix string.
 */
package com.ixvaza.reader.scanner.bluetooth.scanner

class BluetoothDeviceFilterPrefixFactory {
    internal fun createBluetoothDeviceFilterPrefix(prefix: String) = BluetoothDeviceFilterPrefix(prefix)
}
