/*
 * Registers AlbeLor support with a ReadersService.Builder by pairing the hardware reader factory
 * with a Bluetooth scanner service. install first logs the builder. It then builds a scanner whose
 * filter is a prefix created from the string "SR" and adds it together with the factory. A new
 * filter and scanner are created on every install call.
 */
package com.ixvaza.reader.albelor

import com.ixvaza.cps.logger.context.LogContext
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogLevel
import com.ixvaza.reader.hardware.ReaderInstaller
import com.ixvaza.reader.scanner.ReaderScannerService
import com.ixvaza.reader.scanner.bluetooth.BluetoothScannerServiceFactory
import com.ixvaza.reader.scanner.bluetooth.scanner.BluetoothDeviceFilterPrefix
import com.ixvaza.reader.scanner.bluetooth.scanner.BluetoothDeviceFilterPrefixFactory
import com.ixvaza.reader.service.ReadersService

/**
 * Responsible of installing all the required components for AlbeLor readers.
 * */
class AlbeLorInstaller(
    private val hardwareReaderFactory: AlbeLorHardwareReaderFactory,
    private val scannerServiceFactory: BluetoothScannerServiceFactory,
    private val filterPrefixFactory: BluetoothDeviceFilterPrefixFactory,
    private val logContextFactory: LogContextFactory
): ReaderInstaller {
    /**
     * Created once per installer at construction, so every install call logs under the same
     * context.
     */
    val logContext: LogContext = logContextFactory.getLogContext(
        "AlbeLorInstaller",
        eventLevel = LogLevel.Info,
        title = "--------------------------------------------------"
    )

    private fun createFilterPrefix(): BluetoothDeviceFilterPrefix {
        // The "SR" prefix is fixed here, so every scanner this installer builds uses the same
        // filter.
        return filterPrefixFactory.createBluetoothDeviceFilterPrefix("SR")
    }

    private fun createScannerService(): ReaderScannerService {
        return scannerServiceFactory.createBluetoothScannerService(
            filter = createFilterPrefix()
        )
    }

    override fun install(builder: ReadersService.Builder) {
        logContext.log("Install").withChild {
            log("Builder", builder)
        }
        builder.addReader(hardwareReaderFactory, createScannerService())
    }
}
