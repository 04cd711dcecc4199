/*
 * Runs classic Bluetooth discovery for the shared scanner base by listening to system broadcasts.
 * startScanning registers one receiver for the discovery-started, discovery-finished and
 * device-found actions, then starts adapter discovery; stopScanning unregisters it and cancels
 * discovery. Found devices are passed with their RSSI to notifyDeviceFound. When discovery
 * finishes on its own it is started again while Bluetooth stays on, so the scan keeps running
 * until stopScanning is called.
 */
package com.ixvaza.reader.scanner.bluetooth.scanner

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.ixvaza.cps.logger.context.LogContext
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogLevel

internal class NormalBluetoothScanner(
    private val applicationContext: Context,
    bluetoothService: BluetoothService,
    logContextFactory: LogContextFactory
) : BluetoothScannerBase(bluetoothService, logContextFactory) {
    
    protected val scannerName = "NormalBluetooth Scanner"
    private val scannerLogContext = logContextFactory.getLogContext(scannerName, LogLevel.Info)
    
    override fun getLogContext(): LogContext {
        return scannerLogContext
    }
    
    override fun startScanning() {
        scannerLogContext.start("Starting scan")
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        val filterDiscoveryStarted = IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        val filterTask = IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // The same receiver object is registered once per action; a single unregisterReceiver call
        // later removes it for all three.
        applicationContext.registerReceiver(receiver, filterDiscoveryStarted)
        applicationContext.registerReceiver(receiver, filterTask)
        applicationContext.registerReceiver(receiver, filter)
        
        requireBluetoothAdapter().startDiscovery()
    }
    
    override fun stopScanning() {
        // Unregistering a receiver that is not registered throws, and the exception is swallowed
        // so discovery is still cancelled.
        try {
            applicationContext.unregisterReceiver(receiver)
        } catch (ignored: Exception) {
        }
        requireBluetoothAdapter().cancelDiscovery()
    }
    
    private val receiver = object : BroadcastReceiver() {
        
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val action = intent.action
            when (action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // Discovery has found a device. Get the BluetoothDevice
                    // object and its info from the Intent.
                    val device = intent.getParcelableExtra<BluetoothDevice>(
                        BluetoothDevice.EXTRA_DEVICE
                    )
                    // Short.MIN_VALUE, -32768, is returned when the broadcast has no RSSI extra,
                    // and it reaches listeners unchanged after widening to Int.
                    val rssi = intent.getShortExtra(
                        BluetoothDevice.EXTRA_RSSI,
                        Short.MIN_VALUE
                    )
                    // A broadcast without a device extra is dropped.
                    device?.apply {
                        notifyDeviceFound(device, rssi.toInt())
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // discovery ends on its own, so it is restarted
                    // while bluetooth is on
                    if (bluetoothIsOn)
                        requireBluetoothAdapter().startDiscovery()
                }
            }
        }
    }
}
