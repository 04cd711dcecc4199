/*
 * Defines the failures a Bluetooth scan can report as a closed set of runtime exceptions, so a
 * when over them can be exhaustive. Other carries a caller-supplied message.
 */
package com.ixvaza.reader.scanner.bluetooth

sealed class BluetoothScannerException(message: String) : RuntimeException(message) {
    class BluetoothIsOff : BluetoothScannerException("Bluetooth is OFF")
    class LocationIsOff : BluetoothScannerException("Location is OFF")
    class AdapterNotFound : BluetoothScannerException("BluetoothAdapterNotFound")
    class LowEnergyAdapterNotFound : BluetoothScannerException("LowEnergyBluetoothAdapterNotFound")
    class Other(message: String) : BluetoothScannerException(message)
}
