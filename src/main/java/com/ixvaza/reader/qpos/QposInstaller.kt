/*
 * Registers the QPOS reader with ReadersService, pairing its hardware reader factory with a
 * Bluetooth scanner service.
 */
package com.ixvaza.reader.qpos

import com.ixvaza.cps.logger.context.LogContext
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogLevel
import com.ixvaza.reader.hardware.ReaderInstaller
import com.ixvaza.reader.qpos.hardware.QposHardwareReaderFactory
import com.ixvaza.reader.scanner.ReaderScannerService
import com.ixvaza.reader.scanner.bluetooth.BluetoothScannerServiceFactory
import com.ixvaza.reader.scanner.bluetooth.scanner.BluetoothDeviceFilterPrefix
import com.ixvaza.reader.scanner.bluetooth.scanner.BluetoothDeviceFilterPrefixFactory
import com.ixvaza.reader.service.ReadersService

class QposInstaller(
    private val qposHardwareReaderFactory: QposHardwareReaderFactory,
    private val bluetoothScannerServiceFactory: BluetoothScannerServiceFactory,
    private val bluetoothDeviceFilterPrefixFactory: BluetoothDeviceFilterPrefixFactory,
    private val logContextFactory: LogContextFactory,
) : ReaderInstaller {

    /**
     * Built once per installer at construction, at Info level.
     */
    val logContext: LogContext =
        logContextFactory.getLogContext(
            "QposInstaller",
            LogLevel.Info,
            "--------------------------------------------------"
        )

    /**
     * The scanner's device filter is built from the fixed prefix "MPOS".
     */
    private fun getDeviceFilterPrefix(): BluetoothDeviceFilterPrefix =
        bluetoothDeviceFilterPrefixFactory.createBluetoothDeviceFilterPrefix("MPOS")

    /**
     * Creates a new filter and scanner service on each call, and install calls it once.
     */
    private fun getScannerService(): ReaderScannerService =
        bluetoothScannerServiceFactory.createBluetoothScannerService(getDeviceFilterPrefix())

    /**
     * Logs first, then adds the reader, so the log line appears even if addReader throws.
     */
    override fun install(builder: ReadersService.Builder) {
        logContext.log("Install")
        builder.addReader(qposHardwareReaderFactory, getScannerService())
    }
}
