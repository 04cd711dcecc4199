/*
 * Builds ReaderScannerService instances as BluetoothScannerService, passing on the context,
 * Bluetooth scanner, permission checker and log context factory the factory was given.
 */
package com.ixvaza.reader.scanner.bluetooth

import android.content.Context
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.utils.permissions.PermissionChecker
import com.ixvaza.reader.scanner.ReaderScannerService
import com.ixvaza.reader.scanner.bluetooth.scanner.BluetoothDeviceFilter
import com.ixvaza.reader.scanner.bluetooth.scanner.BluetoothScanner

/**
 * Every scanner service made here shares the one Bluetooth scanner, each with its own filter.
 */
class BluetoothScannerServiceFactory(
    private val context: Context,
    private val bluetoothScanner: BluetoothScanner,
    private val permissionChecker: PermissionChecker,
    private val logContextFactory: LogContextFactory
) {
    /**
     * Each call returns a new service; only the filter differs between services made by one
     * factory.
     */
    fun createBluetoothScannerService(filter: BluetoothDeviceFilter): ReaderScannerService =
        BluetoothScannerService(context, bluetoothScanner, filter, permissionChecker, logContextFactory)
}
