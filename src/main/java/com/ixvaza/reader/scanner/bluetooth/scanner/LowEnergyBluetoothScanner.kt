/*
 * Runs a Bluetooth Low Energy scan for the shared scanner base. startScanning checks that the
 * adapter offers an LE scanner, then starts an unfiltered scan with the settings supplied by the
 * Bluetooth service, and stopScanning stops it. Both calls pass the same leScanCallback object,
 * which is how stopScan identifies the scan that startScan began. Every scan result is forwarded
 * to notifyDeviceFound together with its signal strength.
 */
package com.ixvaza.reader.scanner.bluetooth.scanner

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import com.ixvaza.cps.logger.context.LogContext
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogLevel
import com.ixvaza.reader.scanner.bluetooth.BluetoothScannerException

internal class LowEnergyBluetoothScanner(
    bluetoothService: BluetoothService,
    logContextFactory: LogContextFactory
) : BluetoothScannerBase(bluetoothService, logContextFactory) {
    
    protected val scannerName = "L.E. Bluetooth Scanner"
    private val scannerLogContext = logContextFactory.getLogContext(scannerName, LogLevel.Info)
    
    override fun getLogContext(): LogContext {
        return scannerLogContext
    }
    
    @Throws(BluetoothScannerException::class)
    override fun startScanning() {
        scannerLogContext.start("Starting scan")
        if (requireBluetoothAdapter().bluetoothLeScanner == null) {
            throw BluetoothScannerException.LowEnergyAdapterNotFound()
        }
        // An empty filter list places no restriction, so results for all advertising devices reach
        // the callback.
        val filters = ArrayList<ScanFilter>()
        val settings = bluetoothService.scanSettings
        val scanner = requireBluetoothAdapter().bluetoothLeScanner
        
        scanner.startScan(filters, settings, leScanCallback)
    }
    
    @Throws(BluetoothScannerException::class)
    override fun stopScanning() {
        scannerLogContext.start("Stopping scan")
        val scanner = requireBluetoothAdapter().bluetoothLeScanner
        // When the adapter reports no LE scanner there is nothing to stop, so the call is skipped.
        if (scanner != null) {
            scanner.stopScan(leScanCallback)
        }
    }
    
    private val leScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            val rssi = result.rssi
            notifyDeviceFound(device, rssi)
        }
    }
}
