/*
 * Adapts the Dspread reader base to an IAlbeLorService: it keeps the last transaction request for
 * a retry, turns the NFC refund termination result into a MustGoOnline card result, and rejects
 * swipe PIN and any non-empty device configuration. EMV and firmware files are sent to the service
 * inside doIfConnectedOrFail, and their outcomes come back through AlbeLorCallbackImpl, which
 * completes the UpdateConfiguration or UpdateFirmware events held by mOperationHelper. During a
 * firmware update the callback stores the outcome in firmwareCallback, closes the service and
 * reconnects with an exponential backoff. The next onConnected emits the stored outcome and clears
 * the shared update state.
 */
package com.ixvaza.reader.albelor.hardware

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.model.checkout.model.bankCard.EncryptedData
import com.ixvaza.cps.model.model.reader.ReaderModel
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.card.CvmResult
import com.ixvaza.cps.model.model.transaction.online.ServerTlvResponse
import com.ixvaza.cps.model.model.transaction.reader.BatteryInfo
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.others.io.ByteArrayExt.asAsciiString
import com.ixvaza.cps.others.io.FileWrapper
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.postLoading
import com.ixvaza.cps.utils.time.ExponentialBackoff
import com.ixvaza.reader.dspread.DspreadHardwareReader
import com.ixvaza.reader.dspread.model.DspreadFirmwareUpdateResult
import com.ixvaza.reader.albelor.configuration.AlbeLorConfig
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.model.card.SupportedCardBrand
import com.ixvaza.reader.model.card.TransactionCard
import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.ixvaza.reader.model.device.ConnectionInterface
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.model.operation.ReaderErrorType
import com.ixvaza.reader.model.operation.ReaderOperationUtils
import com.ixvaza.reader.reader.ReaderTransactionRequest
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Wrapper Layer. Data Mapping. Use IAlbeLorService for the actual implementation
 */
class AlbeLorHardwareReader(
    mAlbeLorService: IAlbeLorService,
    mCoroutineScope: CoroutineScope,
    logContextFactory: LogContextFactory
) :
    DspreadHardwareReader(
        logContextFactory,
        "ALBELOR - HardwareReaderAlbeLor",
        mCoroutineScope,
        mAlbeLorService
    ) {

    // Last transaction request, started again when tryAgain() is called.
    private var pendingRequest: ReaderTransactionRequest? = null

    // Services
    private val posService = mAlbeLorService
    override val mSwipeHandler = DspreadSwipeHandler()
    override val mChipHandler = DspreadChipHandler()
    /**
     * Only the NFC handler is the AlbeLor subclass, so NFC card numbers are decoded with its
     * F-padding rule while swipe and chip use the base handlers.
     */
    override val mNfcHandler: DspreadNfcHandler = AlbeLorNfcHandler()
    /**
     * The one listener given to the service in initPosService; its firmware fields keep their
     * values across callbacks until resetState clears them.
     */
    private val mCallbackImpl = AlbeLorCallbackImpl()

    // Operations

    override fun readNfcCardTerminated(): LiveData<Operation<ReaderError, ReadCardResult>> {
        LOG_CONTEXT.start("Requested: readNfcCardTerminated")
        // Clearing the request here makes a later tryAgain fail instead of repeating an earlier
        // transaction.
        pendingRequest = null
        val operation = MutableLiveData<Operation<ReaderError, ReadCardResult>>()
        operation.postLoading()
        mCoroutineScope.launch {
            // The track data and its KSN become the card's EncryptedData; every other card field
            // is null, the brand is UNKNOWN and the CVM result is NO_CVM.
            val terminationResult = posService.getNfcRefundTerminationResult()
            val result = ReadCardResult.Emv.Nfc.MustGoOnline(
                TransactionCard.Emv(
                    CardReadMode.Nfc, null, null, null, null, SupportedCardBrand.UNKNOWN, EncryptedData(
                        terminationResult.track!!,
                        terminationResult.trackKsn!!
                    ), null, null, CvmResult.NO_CVM
                )
            )
            // The result is always MustGoOnline, so the caller has to send the encrypted track
            // online to finish the refund.
            operation.postValue(Operation.Success(result))
        }
        return operation
    }

    override fun getInfo(): LiveData<Operation<ReaderError, ReaderInfo>> {
        LOG_CONTEXT.start("Requested: Get info")
        // The operation is returned at once and nothing is posted to it in this method, so it is
        // completed through mOperationHelper once the service answers getPosInfo.
        val operation = mOperationHelper.getOperationInfo()
        mCoroutineScope.launch {
            doIfConnectedOrFail { posService.getPosInfo() }
        }
        return operation
    }

    override fun requestSwipePin(swipeResult: ReadCardResult.Swipe): LiveData<Operation<ReaderError, ReadCardResult>> {
        LOG_CONTEXT.start("Requested: requestSwipePin (NOT SUPPORTED)") {
            withLowerChild {
                logSensitive("Configuration:", swipeResult)
            }
        }
        // Always fails with PinNotSupported; the swipe result is only written to the sensitive
        // log.
        return ReaderOperationUtils.getErrorOperation(ReaderErrorType.PinNotSupported, "Not Supported")
    }

    /**
     * Keeps the request so that [tryAgain] can start it again.
     */
    override fun startReaderTransaction(request: ReaderTransactionRequest): LiveData<Operation<ReaderError, ReadCardResult>> {
        // Stored before delegating so that tryAgain can start the same request object again.
        pendingRequest = request
        return super.startReaderTransaction(request)
    }

    /**
     * Try again with the last received request
     */
    override fun tryAgain(): LiveData<Operation<ReaderError, ReadCardResult>> {
        val request = pendingRequest
        // Clearing and then restarting leaves pendingRequest holding the same request, because
        // startReaderTransaction stores it again: start(R) sets R, tryAgain sets null and then R
        // again, so a retry can be repeated.
        return if (request != null) {
            pendingRequest = null
            startReaderTransaction(request)
        } else ReaderOperationUtils.getErrorOperation(
            ReaderErrorType.Other,
            "tryAgain() must only be invoked if ReaderErrorType.NfcTryAgain was emitted first."
        )
    }

    /**
     * Override this to clean [pendingRequest] once the transaction finishes
     */
    override fun continueNfcProcessWithOnlineResult(data: ServerTlvResponse): LiveData<Operation<ReaderError, Unit>> {
        // Once the online result is passed on, the transaction can no longer be retried.
        pendingRequest = null
        return super.continueNfcProcessWithOnlineResult(data)
    }

    override fun disconnect(): LiveData<Operation<ReaderError, Unit>> {
        // Dropping the request on disconnect keeps tryAgain from restarting a transaction on a
        // later connection.
        pendingRequest = null
        return super.disconnect()
    }

    // Firmware Update and Configuration

    override suspend fun doSetReaderConfiguration(readerConfiguration: ReaderConfiguration) {
        doIfConnectedOrFail {
            // Only an empty configuration is accepted: no items completes PreparingForProcess with
            // success, while any item fails it with ConfigurationError.
            if (readerConfiguration.items.isEmpty()) {
                mOperationHelper.emitEventSuccessAndClean(DspreadEventOperation.PreparingForProcess)
                LOG_CONTEXT.start("Prepare for processing succeed")
            } else {
                mOperationHelper.emitEventErrorAndClean(
                    DspreadEventOperation.PreparingForProcess,
                    ReaderError(ReaderErrorType.ConfigurationError, "Device configuration is not supported for albelor yet.")
                )
            }
        }
    }

    override fun initPosService() {
        // Registers mCallbackImpl, so service results such as EMV and firmware update outcomes
        // arrive in AlbeLorCallbackImpl.
        posService.init(mCallbackImpl)
    }

    fun configureEmvWithFiles(albeLorConfig: AlbeLorConfig): LiveData<Operation<ReaderError, Unit>> {
        LOG_CONTEXT.start("Requested: configureEmvWithFiles") {
            withLowerChild {
                log("mposConfig: $albeLorConfig")
            }
        }
        // The event operation is created before branching, so both branches complete the same
        // UpdateConfiguration event.
        val operation = mOperationHelper.getOperationEvent(DspreadEventOperation.UpdateConfiguration)
        when (albeLorConfig) {
            is AlbeLorConfig.EmvFileConfig -> {
                mCoroutineScope.launch {
                    // Success or failure is emitted later by onReturnUpdateEmvResult, not by this
                    // coroutine.
                    applyEmvConfigFile(albeLorConfig.configFile)
                }
            }
            is AlbeLorConfig.FirmwareFileConfig -> {
                // A firmware file given here fails at once with ConfigurationInvalid; firmware
                // goes through configureFirmwareWithFile.
                mOperationHelper.emitEventErrorAndClean(
                    DspreadEventOperation.UpdateConfiguration,
                    ReaderError(ReaderErrorType.ConfigurationInvalid)
                )
            }
        }
        return operation
    }

    fun configureFirmwareWithFile(albeLorConfig: AlbeLorConfig.FirmwareFileConfig): LiveData<Operation<ReaderError, Unit>> {
        LOG_CONTEXT.start("Requested: configureFirmwareWithFile") {
            withLowerChild {
                log("binFile: $albeLorConfig")
            }
        }
        // The UpdateFirmware event is completed by the callback, normally only after the reader
        // has reconnected.
        val operation = mOperationHelper.getOperationEvent(DspreadEventOperation.UpdateFirmware)
        mCoroutineScope.launch {
            val binFile = albeLorConfig.firmwareFile
            applyFirmwareFile(binFile)
        }
        return operation
    }

    private suspend fun applyEmvConfigFile(terminalConfigurationJson: FileWrapper) {
        doIfConnectedOrFail {
            // The file bytes are read as ASCII text and passed to the service as the configuration
            // JSON string.
            val json = terminalConfigurationJson.asByteArray().asAsciiString()
            posService.updateEmvConfigurationWithFiles(json)
        }
    }

    private suspend fun applyFirmwareFile(binFile: FileWrapper) {
        doIfConnectedOrFail {
            val bytes = binFile.asByteArray()
            // Firmware is only sent over Bluetooth, since the service needs the MAC address; any
            // other interface, or no connected device, fails UpdateFirmware.
            val connectedDevice = mConnectedDevice?.connectionInterface
            if (connectedDevice is ConnectionInterface.Bluetooth) {
                posService.updateFirmwareWithFile(bytes, connectedDevice.mac)
            } else {
                mOperationHelper.emitEventErrorAndClean(
                    DspreadEventOperation.UpdateFirmware,
                    ReaderError(ReaderErrorType.ConfigurationError, "Wrong connection interface")
                )
            }
        }
    }

    inner class AlbeLorCallbackImpl : DspreadCallbackImpl(), IAlbeLorService.Listener {
        override fun toString(): String = AlbeLorCallbackImpl::class.simpleName.toString()

        /**
         * Holds the emission of the final firmware outcome until the reader reconnects or the
         * update is abandoned.
         */
        private var firmwareCallback: (() -> Unit)? = null
        /**
         * Timer started on an unexpected disconnect during an update; any firmware result cancels
         * it.
         */
        private var reconnectJob: Job? = null
        /**
         * Set once backoff reconnection has begun, so onDisconnected can tell reconnect attempts
         * from a drop during the update.
         */
        private var firmwareUpdating = false
        private var backoff: ExponentialBackoff? = null

        override fun createReaderInfo(
            serial: String?,
            name: String,
            firmware: String,
            hardwareVersion: String,
            bootloaderVersion: String?,
            readerBatteryInfo: BatteryInfo
        ): ReaderInfo {
            // bootloaderVersion is not carried into ReaderInfo; the model is always
            // DspreadAlbeLor.
            return ReaderInfo(
                serial = serial,
                id = name,
                firmware = firmware,
                hardwareVersion = hardwareVersion,
                model = ReaderModel.DspreadAlbeLor,
                batteryInfo = readerBatteryInfo
            )
        }

        /**
         * While a firmware update is in course, completes it instead of the normal connection flow.
         */
        override fun onConnected() {
            // Outside a firmware update the normal connection flow runs; during one, this
            // connection ends the update.
            if (!mOperationHelper.hasEventInCourse(DspreadEventOperation.UpdateFirmware))
                super.onConnected()
            else {
                LOG_CONTEXT.start("Received: onConnected after firmware update. Completing Firmware Operation")
                with(firmwareCallback) {
                    // No stored outcome means no final firmware result arrived before the reader
                    // came back, so the update is reported as failed.
                    if (this == null)
                        mOperationHelper.emitEventErrorAndClean(
                            DspreadEventOperation.UpdateFirmware,
                            ReaderError(ReaderErrorType.ConfigurationError, "Firmware update failed")
                        )
                    else
                        invoke()
                }
                // Completing the backoff and resetting state lets the next update start with fresh
                // fields.
                backoff?.complete()
                resetState()
            }
        }

        override fun onDisconnected() {
            // Three cases: no update runs the normal flow; an update before reconnection starts
            // the failure timer; a drop during reconnection only closes the service.
            if (!mOperationHelper.hasEventInCourse(DspreadEventOperation.UpdateFirmware))
                super.onDisconnected()
            else if (!firmwareUpdating) {
                LOG_CONTEXT.start("Received: OnDisconnected after firmware update. Disconnecting Silently")
                reconnectJob = mCoroutineScope.launch {
                    // If no firmware result cancels the job within 5000 ms, the update fails with
                    // ConnectionError; isActive skips the emission after a cancel.
                    delay(5000L)
                    if (isActive) {
                        mOperationHelper.emitEventErrorAndClean(
                            DspreadEventOperation.UpdateFirmware,
                            ReaderError(ReaderErrorType.ConnectionError, "Firmware update failed. Connection Error.")
                        )
                        reconnectJob = null
                    }
                }
            } else posService.finish()
        }

        override fun onRequestingPinAutomatically() {
            LOG_CONTEXT.start("Received: OnRequestingPinAutomatically")
            // A PIN request raised by the reader itself is handed to the chip handler as a chip
            // read.
            mChipHandler.handleRequestingPin(CardReadMode.Chip)
        }

        override fun onReturnUpdateEmvResult(success: Boolean) {
            LOG_CONTEXT.start("Received: onReturnUpdateEmvResult") {
                withLowerChild {
                    log("Success: $success")
                }
            }
            if (success) {
                // The EMV file result completes the UpdateConfiguration event.
                mOperationHelper.emitEventSuccessAndClean(DspreadEventOperation.UpdateConfiguration)
            } else {
                mOperationHelper.emitEventErrorAndClean(
                    DspreadEventOperation.UpdateConfiguration,
                    ReaderError(ReaderErrorType.ConfigurationError, "Failed to updated ReaderConfiguration")
                )
            }
        }

        override fun onReturnUpdateFirmwareResult(information: DspreadFirmwareUpdateResult) {
            LOG_CONTEXT.start("Received: onReturnUpdateFirmwareResult") {
                withLowerChild {
                    log("information: $information")
                }
            }
            // Any result, including Updating, cancels the pending failure timer.
            reconnectJob?.cancel()

            when (information) {
                // Updating returns before firmwareCallback is set, so a later result decides the
                // outcome.
                DspreadFirmwareUpdateResult.Updating -> {
                    // Still in progress; the outcome arrives in a later result.
                    return
                }
                DspreadFirmwareUpdateResult.UpdateSuccess -> {
                    // The outcome is stored, not emitted, because the reader restarts after the
                    // update and the event is completed on reconnection.
                    firmwareCallback = {
                        mOperationHelper.emitEventSuccessAndClean(DspreadEventOperation.UpdateFirmware)
                    }
                }
                else -> firmwareCallback = {
                    mOperationHelper.emitEventErrorAndClean(
                        DspreadEventOperation.UpdateFirmware, ReaderError(
                            ReaderErrorType.ConfigurationError,
                            "Firmware update failed: $information"
                        )
                    )
                }
            }

            // Snapshot of the connected device used both for the check and for reconnecting.
            val connectionInterface = mConnectedDevice

            if (connectionInterface == null) {
                // With no device to reconnect to, the outcome is emitted at once, cleared, and the
                // disconnect handling is run.
                firmwareCallback?.invoke()
                firmwareCallback = null
                onDisconnected()
            } else {
                // The service is closed before reconnection attempts start.
                posService.finish()
                mCoroutineScope.launch {
                    LOG_CONTEXT.start("Starting Backoff reconnection Strategy") {
                        withChild {
                            log("StartDelay:    4 s")
                            log("Min Timeout:   180 secs")
                        }
                    }
                    // Created with 4000 and 180000 ms, logged as the start delay and the timeout;
                    // a TimeoutException from start ends the attempts with a ConnectionError.
                    backoff = ExponentialBackoff(4000L, 180000L)
                    try {
                        backoff!!.start {
                            // Set before each connect, so disconnects caused by the attempts take
                            // the finish branch of onDisconnected.
                            firmwareUpdating = true
                            connectToDevice(connectionInterface)
                        }
                    } catch (e: TimeoutException) {
                        LOG_CONTEXT.start("Firmware-Reconnection Timeout reached. Failing with ConnectionError")
                        mOperationHelper.emitEventErrorAndClean(
                            DspreadEventOperation.UpdateFirmware,
                            ReaderError(ReaderErrorType.ConnectionError, "Reconnection after FW update failed")
                        )
                        // After the timeout the stored outcome is dropped along with the rest of
                        // the update state.
                        resetState()
                    }
                }
            }
        }

        /**
         * Returns every firmware-update field to its initial value; called when an update ends by
         * reconnection or timeout.
         */
        private fun resetState() {
            firmwareCallback = null
            reconnectJob = null
            firmwareUpdating = false
            backoff = null
        }
    }

    /**
     * Replaces the 'F' padding of card numbers by '*' and removes a trailing '*'.
     */
    private inner class AlbeLorNfcHandler : DspreadNfcHandler() {
        /**
         * Every 'F' becomes '*', then one trailing '*' is cut: "412345678901234F" gives
         * "412345678901234", while "1234FF" gives "1234*"; null stays null.
         */
        override fun decodeCardNumber(cardNumber: String?): String? {
            return cardNumber
                ?.replace('F', '*')
                ?.let {
                    if (it.endsWith('*')) it.substring(0, it.lastIndex)
                    else it
                }
        }
    }

}
