/*
 * Shares listener bookkeeping and the start/stop lifecycle among Bluetooth scanners, leaving the
 * actual hardware scan to subclasses through startScanning and stopScanning. start registers a
 * listener once and launches a scan only when none is running; stop removes the listener and ends
 * the scan only after the last one leaves. Subclasses report hits through notifyDeviceFound, which
 * logs each device and hands it to every registered listener. The isScanning flag is the state
 * both paths read and write.
 */
package com.ixvaza.reader.scanner.bluetooth.scanner

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.ixvaza.cps.logger.context.LogContext
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogLevel
import com.ixvaza.reader.scanner.bluetooth.BluetoothScannerException

abstract class BluetoothScannerBase(
    val bluetoothService: BluetoothService,
    val logContextFactory: LogContextFactory
) : BluetoothScanner {
    
    override var isScanning: Boolean = false
    private val listeners = mutableListOf<BluetoothScanner.BluetoothScannerListener>()
    
    override val bluetoothIsOn: Boolean
        get() = requireBluetoothAdapter().isEnabled
    
    private fun deviceLogContext(device: BluetoothDevice): LogContext {
        return logContextFactory.getLogContext(
            device.name,
            LogLevel.Info
        )
    }
    
    protected abstract fun getLogContext(): LogContext
    
    @Throws(BluetoothScannerException::class)
    protected fun requireBluetoothAdapter(): BluetoothAdapter {
        return bluetoothService.bluetoothAdapter ?: 
            throw BluetoothScannerException.AdapterNotFound()
    }
    
    protected abstract fun startScanning()
    
    protected abstract fun stopScanning()
    
    protected fun notifyDeviceFound(device: BluetoothDevice, rssi: Int) {
        // devices without name or address are ignored
        if (device.name == null || device.address == null) return
        
        // Each found device gets its own log context keyed by its name, with the RSSI as the
        // logged text.
        deviceLogContext(device).start(rssi.toString())
        
        listeners.forEach {
            it.onDeviceFound(device, rssi)
        }
    }
    
    @Throws(BluetoothScannerException::class)
    override fun start(listener: BluetoothScanner.BluetoothScannerListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
        
        if (isScanning) {
            // listener will receive each new device found
            return
        }
        
        if (!bluetoothIsOn) {
            getLogContext().start("Bluetooth not on")
            throw BluetoothScannerException.BluetoothIsOff()
        }
        
        // Raised before startScanning and lowered again if it throws, so a failed start leaves the
        // scanner able to retry on the next start.
        isScanning = true
        
        try {
            startScanning()
        } catch (e: Exception) {
            isScanning = false
            throw e
        }
    }
    
    override fun stop(listener: BluetoothScanner.BluetoothScannerListener) {
        listeners.remove(listener)
        
        // Example: with two listeners started, stopping one leaves the list non-empty, so scanning
        // continues until the second one stops.
        if (!isScanning || listeners.isNotEmpty()) return
        // With Bluetooth off the hardware scan is not stopped; only the flag is cleared.
        if (!bluetoothIsOn) {
            isScanning = false
            return
        }
        
        stopScanning()
        isScanning = false
    }
}
