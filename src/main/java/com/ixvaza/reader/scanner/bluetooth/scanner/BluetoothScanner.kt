/*
 * Scanner contract: start and stop take a listener fed each found device and its RSSI; two flags
 * report scanning and Bluetooth power.
 */
package com.ixvaza.reader.scanner.bluetooth.scanner

import android.bluetooth.BluetoothDevice

interface BluetoothScanner {
    val isScanning: Boolean
    val bluetoothIsOn: Boolean

    fun start(listener: BluetoothScannerListener)

    fun stop(listener: BluetoothScannerListener)

    interface BluetoothScannerListener {
        fun onDeviceFound(bluetoothDevice: BluetoothDevice, rssi: Int)
    }
}
