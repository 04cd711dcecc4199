package com.ixvaza.reader.scanner.bluetooth.scanner

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanSettings

/**
 * The device's Bluetooth adapter (null when it has none) and the settings of a low energy scan.
 */
interface BluetoothService {
    val bluetoothAdapter: BluetoothAdapter?
    val scanSettings: ScanSettings
}
