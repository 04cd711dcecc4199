/*
 * Fronts reader discovery and creation: it starts and stops a scanner service, republishes its
 * scan results as device lists, and turns a chosen device into a Reader. scanResult mirrors the
 * scanner's results of ScanData, reducing each entry to its Device. getReader takes the first scan
 * result the scanner's LiveData delivers to it, looks the device up there by id, and only on a
 * match asks ReaderFactory to build the reader. The Builder registers hardware reader factories
 * and scanners together, in pairs.
 */
package com.ixvaza.reader.service

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogLevel
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.mapOperationWhenSuccess
import com.ixvaza.reader.hardware.HardwareReaderFactory
import com.ixvaza.reader.model.ScannerResult
import com.ixvaza.reader.model.device.ScanData
import com.ixvaza.reader.reader.Reader
import com.ixvaza.reader.reader.SwipePinDecider
import com.ixvaza.reader.scanner.ReaderScannerService
import com.ixvaza.reader.scanner.ReaderScannerServiceCollection

class ReadersService private constructor(
    private val scannerService: ReaderScannerService,
    private val readerFactory: ReaderFactory,
    private val logContextFactory: LogContextFactory
) {
    private val logContext = logContextFactory.getLogContext(
        "ReaderService",
        LogLevel.Info,
        "--------------------------------------------------"
    )
    
    private val scanResultLiveData: MediatorLiveData<ScannerResult<Device>>

    init {
        this.scanResultLiveData = MediatorLiveData<ScannerResult<Device>>().apply {
            // MediatorLiveData forwards source updates only while it has an active observer, so
            // mapping happens only while scanResult is observed.
            addSource(scannerService.scanResult) {
                mapScanResultDevices(this, it)
            }
            // Starts as Idle so observers see a defined state before the scanner emits anything.
            value = ScannerResult.Idle()
        }
    }
    
    val scanResult: LiveData<ScannerResult<Device>>
        get() = scanResultLiveData
    
    fun getReader(device: Device): LiveData<Operation<ReaderServiceError, Reader>> {
        logContext.log("getReader").withChild {
            log("Device", device)
        }

        // An unsupported device becomes a DeviceNotSupported error value instead of an exception
        // reaching the observer.
        return loadDeviceOperation(device).mapOperationWhenSuccess { selectedScanData ->
            try {
                Operation.Success(readerFactory.createReader(selectedScanData))
            } catch (e: UnsupportedReaderException) {
                logContext.log("OperationError").withChild {
                    log("Error", e)
                }
                return@mapOperationWhenSuccess Operation.Error(ReaderServiceError.DeviceNotSupported)
            }
        }
    }

    fun scan(millis: Long) {
        logContext.log("Scan").withChild {
            log("scan Time", millis)
        }

        // Resets observers to Idle before the new scan starts, so results from a previous scan
        // stop showing.
        scanResultLiveData.value = ScannerResult.Idle()
        scannerService.startScanning(millis)
    }

    fun stopScanning() {
        logContext.log("Stop Scanning")
        scannerService.stopScanning()
    }
    
    private fun loadDeviceOperation(
        device: Device
    ): LiveData<Operation<ReaderServiceError, ScanData>> {
        // Starts as Loading; the value changes only once the scanner's LiveData delivers a result
        // while this mediator is observed.
        return MediatorLiveData<Operation<ReaderServiceError, ScanData>>().apply {
            value = Operation.Loading()
            addSource(scannerService.scanResult) {
                resolveSelectedDevice(this, this@ReadersService, device, it)
            }
        }
    }
    
    override fun toString(): String {
        return "${ReadersService::class.simpleName} (scannerService = $scannerService)"
    }
    
    class Builder {
        
        private val scannerCollection = ReaderScannerServiceCollection()
        private val readerFactoryBuilder = ReaderFactory.Builder()
        
        /**
         * Adds the factory and the scanner together, so each reader type brings both the means to
         * find it and the means to build it.
         */
        fun addReader(
            hardwareReaderFactory: HardwareReaderFactory,
            scanner: ReaderScannerService
        ): Builder {
            readerFactoryBuilder.addHardwareReaderFactory(hardwareReaderFactory)
            scannerCollection.addScanner(scanner)
            return this
        }
        
        fun build(
            swipePinDecider: SwipePinDecider,
            logContextFactory: LogContextFactory
        ) = ReadersService(
            scannerCollection,
            readerFactoryBuilder.build(swipePinDecider, logContextFactory),
            logContextFactory
        )
        
    }
    
    companion object {

        private fun mapScanResultDevices(
            mediator: MediatorLiveData<ScannerResult<Device>>,
            scanResult: ScannerResult<ScanData>
        ) {
            // Example: a Success with two ScanData entries becomes a Success with their two
            // Devices and the same isScanning flag.
            mediator.value = when (scanResult) {
                is ScannerResult.Success -> ScannerResult.Success(scanResult.list.map { it.device }, scanResult.isScanning)
                is ScannerResult.Error -> ScannerResult.Error(scanResult.type, scanResult.message)
                is ScannerResult.Idle -> ScannerResult.Idle()
            }
        }

        private fun resolveSelectedDevice(
            mediator: MediatorLiveData<Operation<ReaderServiceError, ScanData>>,
            readersService: ReadersService,
            device: Device,
            scanResult: ScannerResult<ScanData>
        ) {
            // Detaches on the first delivered result, so the operation resolves exactly once; a
            // later scan that finds the device does not change a DeviceNotAvailable outcome.
            mediator.removeSource(readersService.scannerService.scanResult)
            // The returned ScanData keeps the requested device object but takes the connection
            // interface from the matching scanned entry; an Idle or Error result, or no id match,
            // gives DeviceNotAvailable.
            mediator.value = when (scanResult) {
                is ScannerResult.Success -> scanResult.list
                    .firstOrNull { it.id == device.id }
                    ?.let { Operation.Success(ScanData(device, it.connectionInterface)) }
                    ?: Operation.Error(ReaderServiceError.DeviceNotAvailable)
                else -> Operation.Error(ReaderServiceError.DeviceNotAvailable)
            }
        }

    }
    
}
