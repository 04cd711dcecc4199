/*
 * Android-backed BluetoothService: the adapter comes from BluetoothAdapter.getDefaultAdapter and
 * scans use low-latency mode.
 */
package com.ixvaza.reader.scanner.bluetooth.scanner

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanSettings

class AndroidBluetoothService : BluetoothService {
    /**
     * Read on each access, not cached.
     */
    @Suppress("DEPRECATION")
    override val bluetoothAdapter: BluetoothAdapter?
        get() = BluetoothAdapter.getDefaultAdapter()

    override val scanSettings: ScanSettings =
        ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
}
