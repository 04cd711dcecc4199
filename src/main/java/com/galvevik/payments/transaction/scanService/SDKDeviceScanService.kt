/*
 * Connects the readers service's scanning to SDK-facing listeners and devices. scan launches a
 * scan on the main dispatcher and attaches an observer to the service's scanResult LiveData. That
 * observer turns each result into SDKScannerResultListener callbacks until the scan errors or
 * reports it is no longer scanning. Separately, the scanResults mediator keeps a set of the latest
 * scanned devices, which findDevice searches when getReader turns an SDKDevice back into a Reader.
 * stopScanning forwards straight to the readers service.
 */
package com.galvevik.payments.transaction.scanService

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.ixvaza.cps.logger.context.LogContext
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogLevel
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.utils.coroutines.DispatcherProvider
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.switchMapWhenSuccess
import com.ixvaza.reader.model.ScannerResult
import com.ixvaza.reader.reader.Reader
import com.ixvaza.reader.service.ReaderServiceError
import com.ixvaza.reader.service.ReadersService
import com.galvevik.payments.transaction.mapper.SDKDeviceMapperCollection
import com.galvevik.payments.transaction.mapper.asSdkDevice
import com.galvevik.payments.transaction.mapper.asSdkErrorType
import com.galvevik.payments.transaction.model.reader.SDKDevice
import com.galvevik.payments.transaction.model.scanService.SDKScannerResultListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SDKDeviceScanService(
    private val mReadersService: ReadersService,
    dispatcherProvider: DispatcherProvider,
    private val mMapperCollection: SDKDeviceMapperCollection,
    logContextFactory: LogContextFactory,
) {
    private val logContext: LogContext =
        logContextFactory.getLogContext("SDKDeviceScanService", LogLevel.Info, "--------------------------------------------------")

    /**
     * Holds the devices of the latest Success and is emptied on Idle or Error, starting as an
     * empty set; as a MediatorLiveData it only follows the service's scanResult while it has an
     * active observer, such as the mediator built in findDevice.
     */
    private val scanResults: MediatorLiveData<Set<Device>> = MediatorLiveData<Set<Device>>()
        .also { mediator ->
            mediator.value = mutableSetOf()
            mediator.addSource(mReadersService.scanResult) {
                when (it) {
                    is ScannerResult.Success<Device> -> mediator.value = it.list.toMutableSet()
                    is ScannerResult.Idle<Device>,
                    is ScannerResult.Error<Device> -> mediator.value = mutableSetOf()
                }
            }
        }
    /**
     * Uses the main dispatcher because startScan calls observeForever, which LiveData requires on
     * the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(dispatcherProvider.main())

    /**
     * Resolves the SDKDevice against the latest scan results and chains into
     * mReadersService.getReader for the matched Device through switchMapWhenSuccess.
     */
    internal fun getReader(
        sdkDevice: SDKDevice,
    ): LiveData<Operation<ReaderServiceError, Reader>> = findDevice(sdkDevice)
        .switchMapWhenSuccess { mReadersService.getReader(it) }


    fun scan(
        scanResultListener: SDKScannerResultListener,
        scanTimeout: Long,
    ) {
        logContext.log("scan").withChild {
            log("scan Timeout", scanTimeout)
        }

        startScan(
            scanTimeout,
            scanResultListener
        )
    }

    fun stopScanning() {
        logContext.log("Stop scanning")
        mReadersService.stopScanning()
    }

    private fun startScan(
        scanTimeout: Long,
        scanResultListener: SDKScannerResultListener,
    ) {
        // Each call registers its own observer, which stays until an Error arrives or a Success
        // reports isScanning false; Idle values leave it in place.
        scope.launch {
            mReadersService.scan(scanTimeout)
            val scanResult = mReadersService.scanResult
            scanResult.observeForever(object : Observer<ScannerResult<Device>> {
                override fun onChanged(aScannerResult: ScannerResult<Device>) {
                    when (aScannerResult) {
                        is ScannerResult.Error<Device> -> {
                            // Removing the observer before notifying the listener and stopping
                            // means values emitted after this point no longer reach this listener.
                            scanResult.removeObserver(this)
                            scanResultListener.onError(aScannerResult.type.asSdkErrorType(), aScannerResult.message)
                            scanResultListener.onScanFinish()
                            mReadersService.stopScanning()
                        }

                        is ScannerResult.Success -> {
                            // The listener receives the whole mapped list of every Success, not
                            // only the devices added since the previous update.
                            scanResultListener.onDeviceListUpdated(aScannerResult.list.map(Device::asSdkDevice))

                            if (!aScannerResult.isScanning) {
                                scanResult.removeObserver(this)
                                scanResultListener.onScanFinish()
                            }
                        }

                        is ScannerResult.Idle<Device> -> {
                        }
                    }
                }
            })
        }
    }

    private fun findDevice(
        sdkDevice: SDKDevice,
    ): LiveData<Operation<ReaderServiceError, Device>> {
        return MediatorLiveData<Operation<ReaderServiceError, Device>>().apply {
            value = Operation.Loading()
            // Only the first emission of the scan results is used for the lookup
            addSource(scanResults) {
                removeSource(scanResults)
                // Matching maps sdkDevice through the mapper collection and relies on Device
                // equality; an empty set, as held after Idle or Error, yields DeviceNotAvailable.
                val foundDevice = it.firstOrNull { it == mMapperCollection.asDevice(sdkDevice) }
                value = if (foundDevice != null)
                    Operation.Success(foundDevice)
                else
                    Operation.Error(ReaderServiceError.DeviceNotAvailable)
            }
        }
    }

}
