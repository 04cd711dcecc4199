/*
 * Adapts a Dspread POS service to the HardwareReader interface: each public request registers a
 * LiveData operation under a key in OperationsHelperDspread, launches the work on the coroutine
 * scope and returns that LiveData at once. The result arrives later, when a listener callback in
 * DspreadCallbackImpl or one of the chip, NFC or swipe handlers posts success or error for the
 * same key and removes it. A private state field records the connection phase, picks which error
 * handler onError uses, and makes doIfConnectedOrFail fail every pending operation while nothing
 * is connected. The chip and NFC handlers build encrypted EMV card data, and the chip handler
 * keeps EMV state (flag, card, app list) between reader callbacks. Subclasses supply the handlers,
 * service initialisation, configuration and ReaderInfo creation, and connectToDevice has to
 * succeed before the other requests do any work.
 */
package com.ixvaza.reader.dspread

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.logger.context.LogContext
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.cps.logger.context.LogLevel
import com.ixvaza.cps.model.checkout.model.bankCard.EncryptedData
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.TransactionType
import com.ixvaza.cps.model.model.transaction.card.CvmResult
import com.ixvaza.cps.model.model.transaction.card.EmvApp
import com.ixvaza.cps.model.model.transaction.card.EmvAppData
import com.ixvaza.cps.model.model.transaction.online.ServerTlvResponse
import com.ixvaza.cps.model.model.transaction.reader.BatteryInfo
import com.ixvaza.cps.model.model.transaction.reader.CardInsertionStatus
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.others.tlv.Tlv
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.postError
import com.ixvaza.cps.utils.operations.postLoading
import com.ixvaza.cps.utils.operations.postSuccess
import com.ixvaza.reader.dspread.model.DspreadCardTradeMode
import com.ixvaza.reader.dspread.model.DspreadEmvResultData
import com.ixvaza.reader.dspread.model.DspreadEmvUpdateResult
import com.ixvaza.reader.dspread.model.DspreadFirmwareUpdateResult
import com.ixvaza.reader.dspread.model.DspreadInfoData
import com.ixvaza.reader.dspread.model.DspreadNfcResult
import com.ixvaza.reader.dspread.model.DspreadSwipeResult
import com.ixvaza.reader.dspread.model.DspreadTradeResultError
import com.ixvaza.reader.dspread.model.DspreadTransactionResult
import com.ixvaza.reader.dspread.model.DspreadTransactionType
import com.ixvaza.reader.hardware.HardwareReader
import com.ixvaza.reader.hardware.model.AlreadyConnectedException
import com.ixvaza.reader.hardware.model.TradeModeNotSupportedException
import com.ixvaza.reader.model.card.EmvAppIndexed
import com.ixvaza.reader.model.card.EmvAppSelected
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.model.card.SupportedCardBrand
import com.ixvaza.reader.model.card.TransactionCard
import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.ixvaza.reader.model.configuration.ReaderConfigurator
import com.ixvaza.reader.model.device.ConnectionInterface
import com.ixvaza.reader.model.device.ScanData
import com.ixvaza.reader.model.extensions.asCvmResult
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.model.operation.ReaderErrorType
import com.ixvaza.reader.reader.ReaderTransactionRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Subclasses provide the three card handlers, initPosService, doSetReaderConfiguration and a
 * concrete DspreadCallbackImpl; the given scope runs every launched request and the delayed reset,
 * and the factory and name produce the single log context used throughout.
 */
abstract class DspreadHardwareReader(
    logContextFactory: LogContextFactory,
    logContextName: String,
    mCoroutineScope: CoroutineScope,
    private val posService: DspreadPosService
) : HardwareReader {
    /**
     * normalizePinblockKsn compares the PIN block KSN with this constant and turns a match into
     * null, so the PIN block is then wrapped without a KSN.
     */
    object TagValues {
        const val INVALID_PIN_KSN = "00000000000000000000"
    }

    /**
     * Written by handleScanData (Connecting), onConnected and a completed cancel (Connected),
     * disconnectInternal (Disconnecting), stopChipEmvInternal and cancelWaitForCard (Canceling)
     * and onDisconnected (NotConnected); onError uses it to pick the error handler.
     */
    protected enum class State {
        NotConnected,
        Connecting,
        Connected,
        Disconnecting,
        Canceling
    }

    /**
     * Keys for operations whose result is Unit; OperationsHelperDspread holds at most one LiveData
     * per key, so two requests of the same kind made while one is pending share it.
     */
    enum class DspreadEventOperation {
        Connection,
        Disconnection,
        UpdateConfiguration,
        UpdateFirmware,
        PreparingForProcess,
        Canceling
    }

    /**
     * Keys for operations that end with a ReadCardResult; several can be pending at once, which is
     * why the handlers post one result to more than one key.
     */
    enum class DspreadCardResultOperation {
        ReadCard,
        RequestPin,
        EmvStart,
        EmvPostPinStart,
        EmvSelectApp,
        EmvOnlineResult
    }

    private val coroutineScope: CoroutineScope = mCoroutineScope
    /**
     * One log context for the reader, created at Info level with a separator string; the callbacks
     * and handlers below log through it.
     */
    private val logContext: LogContext =
        logContextFactory.getLogContext(
            logContextName,
            LogLevel.Info,
            "--------------------------------------------------"
        )
    /**
     * The single registry of pending operations, shared by the outer class, the callback
     * implementation and all three handlers.
     */
    private val operationsHelper: OperationsHelperDspread = OperationsHelperDspread()
    private var state = State.NotConnected
    /**
     * Set in handleScanData before the connection attempt and cleared in onDisconnected;
     * onInfoResult needs it for the device name and fails GetInfo when it is null.
     */
    private var connectedDevice: ScanData? = null
    /**
     * Filled by onIdResult during getInfo and passed into createReaderInfo; it can stay null if
     * the reader returns no id.
     */
    protected var serial: String? = null
    protected abstract val mChipHandler: DspreadChipHandler
    protected abstract val mNfcHandler: DspreadNfcHandler
    protected abstract val mSwipeHandler: DspreadSwipeHandler
    /**
     * Called from configureReader inside doIfConnectedOrFail, so it runs for any state except
     * NotConnected.
     */
    protected abstract suspend fun doSetReaderConfiguration(readerConfiguration: ReaderConfiguration)
    /**
     * Runs first in handleScanData, before state becomes Connecting; an AlreadyConnectedException
     * thrown by it or by the connect call fails the Connection operation.
     */
    protected abstract fun initPosService()

    /**
     * Each getter returns the pending LiveData for its key, or creates one with loading posted and
     * stores it; each emit posts the outcome and then removes the key, so the next request gets a
     * fresh LiveData. Emitting for a key that is not pending does nothing.
     */
    class OperationsHelperDspread {
        private val eventOperations: HashMap<DspreadEventOperation, MutableLiveData<Operation<ReaderError, Unit>>> =
            hashMapOf()
        private val cardResultOperations: HashMap<DspreadCardResultOperation, MutableLiveData<Operation<ReaderError, ReadCardResult>>> =
            hashMapOf()
        // A single slot rather than a map, since there is only one kind of info request.
        private var infoData: MutableLiveData<Operation<ReaderError, ReaderInfo>>? = null

        // These checks only report whether a key is pending; the getters do not consult them.
        fun hasReadCardInCourse(key: DspreadCardResultOperation): Boolean =
            cardResultOperations.containsKey(key)

        fun hasEventInCourse(key: DspreadEventOperation): Boolean = eventOperations.containsKey(key)
        fun hasGetInfoInCourse(): Boolean = infoData != null

        // Example: a ReadCard request while an earlier ReadCard is still pending returns the same
        // LiveData and adds no entry, so both callers see the one result.
        fun getOperationCardResult(type: DspreadCardResultOperation): MutableLiveData<Operation<ReaderError, ReadCardResult>> {
            if (cardResultOperations.containsKey(type))
                return cardResultOperations.getValue(type)
            val live = MutableLiveData<Operation<ReaderError, ReadCardResult>>()
            live.postLoading()
            cardResultOperations[type] = live
            return live
        }

        // Posting happens before removal, so observers get the value; with no entry for the key
        // the safe call skips posting and the removal is a no-op.
        fun emitCardResultSuccessAndClean(key: DspreadCardResultOperation, result: ReadCardResult) {
            cardResultOperations[key]?.postSuccess(result)
            cardResultOperations.remove(key)
        }

        fun emitCardResultErrorAndClean(key: DspreadCardResultOperation, error: ReaderError) {
            cardResultOperations[key]?.postError(error)
            cardResultOperations.remove(key)
        }

        fun getOperationEvent(type: DspreadEventOperation): MutableLiveData<Operation<ReaderError, Unit>> {
            if (eventOperations.containsKey(type)) return eventOperations.getValue(type)
            val live = MutableLiveData<Operation<ReaderError, Unit>>()
            live.postLoading()
            eventOperations[type] = live
            return live
        }

        fun emitEventSuccessAndClean(key: DspreadEventOperation) {
            eventOperations[key]?.postSuccess()
            eventOperations.remove(key)
        }

        fun emitEventErrorAndClean(key: DspreadEventOperation, error: ReaderError) {
            eventOperations[key]?.postError(error)
            eventOperations.remove(key)
        }

        // Same create-or-reuse rule as the maps, keyed only by whether the slot is null.
        fun getOperationInfo(): MutableLiveData<Operation<ReaderError, ReaderInfo>> {
            if (infoData != null) return infoData!!

            val live = MutableLiveData<Operation<ReaderError, ReaderInfo>>()
            live.postLoading()
            infoData = live
            return live
        }

        fun emitInfoSuccessAndClean(readerInfo: ReaderInfo) {
            infoData?.postSuccess(readerInfo)
            infoData = null
        }

        fun emitInfoErrorAndClean(error: ReaderError) {
            infoData?.postError(error)
            infoData = null
        }

        // Fails every pending event and card operation not named in the exception lists, then the
        // info request; callers that need one operation to end differently emit it first, as
        // onDisconnected does with Disconnection, since an emitted key is gone before this runs.
        fun emitErrorForAllOperations(
            error: ReaderError,
            exceptEvent: List<DspreadEventOperation> = emptyList(),
            exceptReadCard: List<DspreadCardResultOperation> = emptyList()
        ) {
            // Iterate over copies, since emitting removes the entries from the maps
            for (op in eventOperations.entries.toList())
                if (!exceptEvent.contains(op.key))
                    emitEventErrorAndClean(op.key, error)

            for (op in cardResultOperations.entries.toList())
                if (!exceptReadCard.contains(op.key))
                    emitCardResultErrorAndClean(op.key, error)

            // The info request has no exception list and is failed whenever this runs and it is
            // pending.
            emitInfoErrorAndClean(error)
        }
    }

    /**
     * Read-only views of private fields for subclasses and other callers.
     */
    val LOG_CONTEXT: LogContext get() = logContext
    val mConnectedDevice: ScanData? get() = connectedDevice
    val mOperationHelper: OperationsHelperDspread get() = operationsHelper
    protected val mCoroutineScope: CoroutineScope get() = coroutineScope

    /**
     * Even if a Connection operation is already pending and is reused, handleScanData is launched
     * again; the LiveData ends when onConnected or a connection error callback runs.
     */
    override fun connectToDevice(scanData: ScanData): LiveData<Operation<ReaderError, Unit>> {
        logContext.start("Requested: Connect to device") { log("ScanData: $scanData") }
        val event = operationsHelper.getOperationEvent(DspreadEventOperation.Connection)
        coroutineScope.launch {
            handleScanData(scanData)
        }
        return event
    }

    /**
     * The info flow spans callbacks: requestPosId asks for the id, onIdResult stores serial and
     * asks for POS info, and onInfoResult builds the ReaderInfo and completes this LiveData.
     */
    override fun getInfo(): LiveData<Operation<ReaderError, ReaderInfo>> {
        logContext.start("Requested: Get info")
        val info = operationsHelper.getOperationInfo()
        coroutineScope.launch {
            requestPosId()
        }
        return info
    }

    /**
     * Launches configureReader; when the state is NotConnected every pending operation, this one
     * included, fails with ConnectionError, and a CMD_ERROR while connected fails it with
     * ConfigurationError.
     */
    override fun prepareForProcessing(readerConfiguration: ReaderConfiguration): LiveData<Operation<ReaderError, Unit>> {
        logContext.start("Requested: Prepare for processing") {
            log("Configuration: ${readerConfiguration.javaClass.simpleName}")
        }
        val event = operationsHelper.getOperationEvent(DspreadEventOperation.PreparingForProcess)
        coroutineScope.launch {
            configureReader(readerConfiguration)
        }
        return event
    }

    /**
     * The ReadCard result comes from whichever callback ends the read: onChipInserted,
     * onSwipeResult, onNfcTap, onReadCardError, or an early failure in
     * startReaderTransactionInternal.
     */
    override fun startReaderTransaction(request: ReaderTransactionRequest): LiveData<Operation<ReaderError, ReadCardResult>> {
        logContext.start("Requested: Start reader transaction") { log("Request: $request") }
        val operation =
            operationsHelper.getOperationCardResult(DspreadCardResultOperation.ReadCard)
        coroutineScope.launch {
            startReaderTransactionInternal(request)
        }
        return operation
    }

    /**
     * Unlike most requests this does not go through doIfConnectedOrFail; startEmv clears the chip
     * handler state, sets its EMV flag and asks the service to start, and the EmvStart result is
     * posted by later chip callbacks.
     */
    override fun startChipEmv(): LiveData<Operation<ReaderError, ReadCardResult>> {
        logContext.start("Requested: Start chip EMV")
        val operation =
            operationsHelper.getOperationCardResult(DspreadCardResultOperation.EmvStart)
        coroutineScope.launch {
            mChipHandler.startEmv()
        }
        return operation
    }

    /**
     * The reader's answer arrives in onEmvTransactionFinalResult, which the chip handler turns
     * into the EmvOnlineResult outcome.
     */
    override fun continueChipProcessWithOnlineResult(data: ServerTlvResponse): LiveData<Operation<ReaderError, ReadCardResult>> {
        logContext.start("Requested: Continue CHIP process with online result") {
            log("Response type: ${data.responseType}")
        }
        val operationResult =
            operationsHelper.getOperationCardResult(DspreadCardResultOperation.EmvOnlineResult)
        coroutineScope.launch {
            mChipHandler.handleOnlineResultRequest(data)
        }
        return operationResult
    }

    /**
     * The app must be one of those listed by the last MustSelectEmvApp result, since
     * handleSelectEmvApp sends its index in the stored list.
     */
    override fun continueEmvProcessWithApp(emvApp: EmvApp): LiveData<Operation<ReaderError, ReadCardResult>> {
        logContext.start("Requested: Continue emv process with selected emvApp") { log("EmvApp: $emvApp") }
        val operationResult =
            operationsHelper.getOperationCardResult(DspreadCardResultOperation.EmvSelectApp)
        coroutineScope.launch {
            mChipHandler.handleSelectEmvApp(emvApp)
        }
        return operationResult
    }

    /**
     * Nothing is sent to the reader: the returned LiveData already holds its value, success for a
     * Success response and EmvDeclined for every other response type.
     */
    override fun continueNfcProcessWithOnlineResult(data: ServerTlvResponse): LiveData<Operation<ReaderError, Unit>> {
        logContext.start("Requested: Continue NFC process with online result") {
            log("Response type: ${data.responseType}")
        }
        return when (data.responseType) {
            ServerTlvResponse.ResponseType.Success ->
                MutableLiveData<Operation<ReaderError, Unit>>(Operation.Success.Event())
            else ->
                MutableLiveData<Operation<ReaderError, Unit>>(Operation.Error(ReaderError(ReaderErrorType.EmvDeclined)))
        }
    }

    /**
     * The Canceling operation ends when handleCancelingError sees DEVICE_RESET, or when
     * handleEmvError, onReadCardError or an NFC Cancel result posts success for it.
     */
    override fun stopEmv(): LiveData<Operation<ReaderError, Unit>> {
        logContext.start { log("Requested: Stop EMV") }
        val operation =
            operationsHelper.getOperationEvent(DspreadEventOperation.Canceling)
        coroutineScope.launch {
            stopChipEmvInternal()
        }
        return operation
    }

    /**
     * Shares the Canceling key with stopEmv, so overlapping stop requests receive the same
     * LiveData.
     */
    override fun stopWaitingForCard(): LiveData<Operation<ReaderError, Unit>> {
        logContext.start("Requested: Stop waiting for card")
        return cancelWaitForCard()
    }

    /**
     * Completes at once when already NotConnected; otherwise onDisconnected or
     * handleDisconnectingError ends it.
     */
    override fun disconnect(): LiveData<Operation<ReaderError, Unit>> {
        logContext.start("Requested: Disconnect")
        val operation =
            operationsHelper.getOperationEvent(DspreadEventOperation.Disconnection)
        coroutineScope.launch {
            disconnectInternal()
        }
        return operation
    }

    override fun configureWithConfigurator(
        configurator: ReaderConfigurator,
        info: ReaderInfo
    ): LiveData<Operation<ReaderError, Unit>> {
        return super.configureWithConfigurator(configurator, info)
    }

    /**
     * An inner class, so every callback reads and writes the outer state, registry and handlers;
     * it is abstract only because createReaderInfo is left to subclasses.
     */
    abstract inner class DspreadCallbackImpl : DspreadPosService.Listener {
        /**
         * DEVICE_RESET means the reset sent by a cancel has happened: Canceling gets success
         * first, so the broad SoftwareCanceled error that follows does not reach it, and the state
         * returns to Connected. Any other error triggers reset(), which retries after 400 ms while
         * the state stays Canceling.
         */
        private fun handleCancelingError(error: DspreadError) {
            logContext.start("Received: Error while canceling") { logError(error) }
            when (error.type) {
                DspreadErrorType.DEVICE_RESET -> {
                    logContext.withChild { log("Device reset, canceling completed") }

                    operationsHelper.emitEventSuccessAndClean(DspreadEventOperation.Canceling)
                    operationsHelper.emitErrorForAllOperations(ReaderError(ReaderErrorType.SoftwareCanceled))
                    state = State.Connected
                }

                else -> {
                    logContext.withChild { log("Unexpected error while canceling, resetting") }
                    reset()
                }
            }
        }

        /**
         * A read error can arrive whether the read was started by startReaderTransaction or by
         * startChipEmv, so both keys are failed; the one not pending is ignored.
         */
        private fun completeReadCardWithError(error: ReaderError) {
            logContext.start("Completing: ReadCard with error") { logError(error) }
            operationsHelper.emitCardResultErrorAndClean(DspreadCardResultOperation.ReadCard, error)
            operationsHelper.emitCardResultErrorAndClean(DspreadCardResultOperation.EmvStart, error)
        }

        /**
         * TIMEOUT, UNKNOWN and unlisted errors fail everything pending; INVALID_FORMAT fails only
         * a pending configuration update.
         */
        private fun handleConnectedError(error: DspreadError) {
            logContext.start("Received: Error while connected") { logError(error) }
            when (error.type) {
                DspreadErrorType.TIMEOUT -> {
                    logContext.withChild { log("Timeout") }
                    operationsHelper.emitErrorForAllOperations(ReaderError(ReaderErrorType.Timeout))
                }

                DspreadErrorType.INPUT_INVALID_FORMAT -> {
                    logContext.withChild { log("Invalid input format") }
                    operationsHelper.emitEventErrorAndClean(
                        DspreadEventOperation.UpdateConfiguration,
                        ReaderError(ReaderErrorType.ConfigurationError)
                    )
                }

                DspreadErrorType.CMD_ERROR -> {
                    logContext.withChild { log("Command error") }
                    // PreparingForProcess is failed with ConfigurationError before the broad Other
                    // error; by then it has been removed, so it is not overwritten with Other.
                    operationsHelper.emitEventErrorAndClean(
                        DspreadEventOperation.PreparingForProcess,
                        ReaderError(ReaderErrorType.ConfigurationError)
                    )
                    operationsHelper.emitErrorForAllOperations(ReaderError(ReaderErrorType.Other))
                }

                DspreadErrorType.UNKNOWN -> {
                    logContext.withChild { log("Unknown error") }
                    operationsHelper.emitErrorForAllOperations(ReaderError(ReaderErrorType.Other))
                }

                else -> {
                    logContext.withChild { log("Unhandled error") }
                    operationsHelper.emitErrorForAllOperations(ReaderError(ReaderErrorType.Other))
                }
            }
        }

        /**
         * Reset, busy and timeout end the service connection and fail only the Connection request;
         * any other error fails every pending operation with ConnectionError. None of these
         * branches changes the state.
         */
        open fun onErrorWhileConnecting(error: DspreadError) {
            logContext.start("Received: Error while connecting") { logError(error) }
            when (error.type) {
                DspreadErrorType.DEVICE_RESET -> {
                    logContext.withChild { log("Device reset") }
                    doFinalize()

                    operationsHelper.emitEventErrorAndClean(
                        DspreadEventOperation.Connection,
                        ReaderError(ReaderErrorType.Other)
                    )
                }

                DspreadErrorType.DEVICE_BUSY -> {
                    logContext.withChild { log("Device busy") }
                    doFinalize()

                    operationsHelper.emitEventErrorAndClean(
                        DspreadEventOperation.Connection,
                        ReaderError(ReaderErrorType.Other)
                    )
                }

                DspreadErrorType.TIMEOUT -> {
                    logContext.withChild { log("Timeout") }
                    doFinalize()

                    operationsHelper.emitEventErrorAndClean(
                        DspreadEventOperation.Connection,
                        ReaderError(ReaderErrorType.Timeout)
                    )
                }

                else -> {
                    logContext.withChild { log("Unhandled error") }
                    doFinalize()
                    operationsHelper.emitErrorForAllOperations(ReaderError(ReaderErrorType.ConnectionError))
                }
            }
        }

        /**
         * Reset, busy and timeout fail only the Disconnection request and keep the service
         * running; other errors fail every pending operation.
         */
        private fun handleDisconnectingError(error: DspreadError) {
            logContext.start("Received: Error while disconnecting") { logError(error) }
            when (error.type) {
                DspreadErrorType.DEVICE_RESET, DspreadErrorType.DEVICE_BUSY -> {
                    logContext.withChild { log("Device reset or busy") }
                    operationsHelper.emitEventErrorAndClean(
                        DspreadEventOperation.Disconnection,
                        ReaderError(ReaderErrorType.Other)
                    )
                }

                DspreadErrorType.TIMEOUT -> {
                    logContext.withChild { log("Timeout") }
                    operationsHelper.emitEventErrorAndClean(
                        DspreadEventOperation.Disconnection,
                        ReaderError(ReaderErrorType.Timeout)
                    )
                }

                else -> {
                    logContext.withChild { log("Unhandled error") }
                    operationsHelper.emitErrorForAllOperations(ReaderError(ReaderErrorType.ConnectionError))
                }
            }
        }

        /**
         * Both "no device" callbacks are treated as a disconnection, which fails all pending work
         * with ConnectionError.
         */
        override fun onNoPosDetected() {
            logContext.start("Received: OnNoQposDetected")
            onDisconnected()
        }

        override fun onNoPosDetectedUnbond() {
            logContext.start("Received: OnNoQposDetectedUnbond")
            onDisconnected()
        }

        /**
         * Battery level is read as a percentage and scaled to 0..1: 85 gives 0.85, while 150 gives
         * 1.5, which is out of range and becomes null, as does a missing level. A missing charging
         * flag counts as false and a missing hardware version as an empty string.
         */
        override fun onInfoResult(infoData: DspreadInfoData) {
            logContext.start("Received: OnInfoResult") { log("Firmware: ${infoData.firmware}") }
            val connectedDevice = mConnectedDevice

            // Without a connected device or a firmware string the info request fails with
            // GetInfoError instead of returning partial data.
            if (connectedDevice == null) {
                completeGetInfoWithError("QposName is null")
            } else if (infoData.firmware != null) {
                val batteryLevelInt: Int? = infoData.batteryLevel
                val batteryLevelPercent: Double? = batteryLevelInt?.toDouble()?.div(100)
                val batteryLevel = if (batteryLevelPercent != null && batteryLevelPercent in 0.0..1.0) {
                    batteryLevelPercent
                } else {
                    null
                }
                val batteryCharging = infoData.isCharging ?: false
                val readerBatteryInfo = BatteryInfo(
                    percentage = batteryLevel,
                    isCharging = batteryCharging
                )

                val readerInfo = createReaderInfo(
                    serial = serial,
                    name = connectedDevice.device.name,
                    firmware = infoData.firmware,
                    hardwareVersion = infoData.hardwareVersion ?: "",
                    bootloaderVersion = infoData.bootloaderVersion,
                    readerBatteryInfo = readerBatteryInfo,
                )

                logContext.log("Completing: GetInfo with success")
                    .withLowerChild { log("ReaderInfo: $readerInfo") }

                operationsHelper.emitInfoSuccessAndClean(readerInfo)
            } else {
                completeGetInfoWithError("Firmware is null")
            }
        }

        /**
         * Supplied by subclasses to turn the collected fields into their ReaderInfo; it is called
         * only once a device name and firmware are known.
         */
        abstract fun createReaderInfo(
            serial: String?,
            name: String,
            firmware: String,
            hardwareVersion: String,
            bootloaderVersion: String?,
            readerBatteryInfo: BatteryInfo
        ): ReaderInfo

        /**
         * Serial is stored before getPosInfo is called, so the onInfoResult that follows can put
         * it in the ReaderInfo; a null id is stored as is.
         */
        override fun onIdResult(id: String?) {
            serial = id
            logContext.start("Received: OnIdResult") { log("Id: $id") }
            posService.getPosInfo()
        }

        /**
         * Updating is a progress report and leaves the operation pending; any result other than
         * success fails it with ConfigurationError, with the result in the message.
         */
        override fun onReturnUpdateFirmwareResult(information: DspreadFirmwareUpdateResult) {
            logContext.start("Received: onReturnUpdateFirmwareResult") { log("Result: $information") }
            when (information) {
                DspreadFirmwareUpdateResult.UpdateSuccess -> {
                    operationsHelper.emitEventSuccessAndClean(DspreadEventOperation.UpdateFirmware)
                }

                DspreadFirmwareUpdateResult.Updating -> {

                }

                else -> {
                    operationsHelper.emitEventErrorAndClean(
                        DspreadEventOperation.UpdateFirmware,
                        ReaderError(
                            ReaderErrorType.ConfigurationError,
                            "Firmware update failed: $information"
                        )
                    )
                }
            }
        }

        /**
         * Errors are interpreted by connection phase; an error while NotConnected is dropped.
         */
        override fun onError(error: DspreadError) {
            when (state) {
                State.Connecting -> onErrorWhileConnecting(error)
                State.Connected -> handleConnectedError(error)
                State.Disconnecting -> handleDisconnectingError(error)
                State.Canceling -> handleCancelingError(error)
                State.NotConnected -> {}
            }
        }

        /**
         * Only the Connection operation is completed here; other pending requests are untouched.
         */
        override fun onConnected() {
            logContext.start("Received: Connected")
            state = State.Connected
            operationsHelper.emitEventSuccessAndClean(DspreadEventOperation.Connection)
        }

        /**
         * Disconnection is completed with success before the broad ConnectionError, so a requested
         * disconnect is not reported as failed; the service is then finished.
         */
        override fun onDisconnected() {
            logContext.start("Received: OnDisconnected") { log("Clearing connected device") }
            connectedDevice = null
            state = State.NotConnected
            operationsHelper.emitEventSuccessAndClean(DspreadEventOperation.Disconnection)
            operationsHelper.emitErrorForAllOperations(ReaderError(ReaderErrorType.ConnectionError))
            doFinalize()
        }

        /**
         * Any result other than UpdateSuccess fails the configuration update with
         * ConfigurationError.
         */
        override fun onCustomConfigResult(result: DspreadEmvUpdateResult) {
            logContext.start("): Custom config result") { log("Result: $result") }
            when (result) {
                DspreadEmvUpdateResult.UpdateSuccess -> operationsHelper.emitEventSuccessAndClean(
                    DspreadEventOperation.UpdateConfiguration
                )

                else -> operationsHelper.emitEventErrorAndClean(
                    DspreadEventOperation.UpdateConfiguration,
                    ReaderError(ReaderErrorType.ConfigurationError)
                )
            }
        }

        /**
         * The reader's question is answered with true by the chip handler at once, without
         * checking a server.
         */
        override fun onEmvRequestIsServerConnected() {
            logContext.start("Received: OnEmvRequestIsServerConnected")
            mChipHandler.handleRequestIsServerConnected()
        }

        override fun onEmvRequestFinalConfirm() {
            logContext.start("Received: OnEmvRequestFinalConfirm")
            mChipHandler.handleRequestFinalConfirm()
        }

        /**
         * The chip handler checks the EMV flag and, if set, builds the card and reports
         * MustGoOnline.
         */
        override fun onEmvRequestOnlineProcess(emvResultData: DspreadEmvResultData) {
            logContext.start("Received: OnEmvRequestOnlineProcess") { log("EMV online process requested") }
            mChipHandler.handleRequestOnline(emvResultData)
        }

        /**
         * The chip handler's EMV flag decides the route: set by startEmv means a chip transaction,
         * otherwise the result is treated as belonging to an NFC read.
         */
        override fun onEmvTransactionFinalResult(result: DspreadTransactionResult, tlvList: List<Tlv>?) {
            logContext.start("Received: OnEmvTransactionFinalResult") {
                log("Result: $result, tags: ${tlvList?.size}")
            }
            if (mChipHandler.mOnEmvProcess)
                mChipHandler.handleOnlineTransactionResult(result, tlvList)
            else
                mNfcHandler.handleOnlineTransactionResult(result, tlvList)
        }

        /**
         * A null swipe result fails ReadCard directly; otherwise the swipe handler validates and
         * builds the card.
         */
        override fun onSwipeResult(swipeData: DspreadSwipeResult?) {
            logContext.start("Received: OnSwipeResult") { log("Has data: ${swipeData != null}") }
            if (swipeData == null) {
                logContext.start("Completing: ReadCard with error") { log("Swipe data is null") }
                operationsHelper.emitCardResultErrorAndClean(
                    DspreadCardResultOperation.ReadCard,
                    ReaderError(ReaderErrorType.ReadError, "TradreResultData is null")
                )
            } else {
                mSwipeHandler.handleResult(swipeData)
            }
        }

        /**
         * Each known error maps to a ReaderErrorType on ReadCard and EmvStart; unlisted values
         * post no card result. Whatever the error, any pending Canceling request then completes
         * with success.
         */
        override fun onReadCardError(tradeResultError: DspreadTradeResultError) {
            logContext.start("Received: OnReadCardError") { log("Error: $tradeResultError") }
            when (tradeResultError) {
                DspreadTradeResultError.BadSwipe -> completeReadCardWithError(
                    ReaderError(ReaderErrorType.ReadError, "BadSwipe")
                )

                DspreadTradeResultError.NotIcc -> completeReadCardWithError(
                    ReaderError(ReaderErrorType.FallbackRequired, "NotIcc")
                )

                DspreadTradeResultError.NoResponse, DspreadTradeResultError.None -> completeReadCardWithError(
                    ReaderError(ReaderErrorType.ReadError, "NoResponse/None")
                )

                DspreadTradeResultError.NfcDeclined -> completeReadCardWithError(
                    ReaderError(ReaderErrorType.NfcDenied, "NfcDeclined")
                )

                DspreadTradeResultError.Terminated -> completeReadCardWithError(
                    ReaderError(ReaderErrorType.Terminated, "Terminated")
                )

                DspreadTradeResultError.TryAgain -> completeReadCardWithError(
                    ReaderError(ReaderErrorType.NfcTryAgain, "Try again")
                )

                DspreadTradeResultError.Other -> completeReadCardWithError(
                    ReaderError(ReaderErrorType.Other, "Other")
                )

                DspreadTradeResultError.TryAnotherInterface -> completeReadCardWithError(
                    ReaderError(ReaderErrorType.TryAnotherInterface, "Try another interface")
                )

                DspreadTradeResultError.CardNotSupport -> completeReadCardWithError(
                    ReaderError(ReaderErrorType.CardNotSupport, "Card not support")
                )

                DspreadTradeResultError.PleaseSeePhone -> completeReadCardWithError(
                    ReaderError(ReaderErrorType.PleaseSeePhone, "Please see phone")
                )

                else -> {}
            }
            operationsHelper.emitEventSuccessAndClean(DspreadEventOperation.Canceling)
        }

        /**
         * Reversal data is treated as an EMV failure; the TLV string is passed on but
         * handleReturnReversalData does not read it.
         */
        override fun onReturnReversalData(tlv: String) {
            logContext.start("Received: OnReturnReversalData") { log("Reversal data received") }
            mChipHandler.handleReturnReversalData(tlv)
        }

        override fun onMustSelectEmvApp(list: List<String>) {
            logContext.start("Received: OnMustSelectEmvApp") { log("Apps: $list") }
            mChipHandler.handleMustSelectEmvApp(list)
        }

        override fun onNfcTap(nfcData: DspreadNfcResult?) {
            logContext.start("Received: OnNfcTap") { log("Has data: ${nfcData != null}") }
            if (nfcData == null) {
                logContext.start("Completing: ReadCard with error") { log("NFC data is null") }
                operationsHelper.emitCardResultErrorAndClean(
                    DspreadCardResultOperation.ReadCard,
                    ReaderError(ReaderErrorType.ReadError, "TradreResultData is null")
                )
            } else {
                mNfcHandler.handleNfcData(nfcData)
            }
        }

        /**
         * The chip handler answers the pending ReadCard with Chip.Inserted, and the chip EMV flow
         * then starts with startChipEmv.
         */
        override fun onChipInserted() {
            logContext.start("Received: OnChipInserted")
            mChipHandler.handleCardInserted()
        }
    }

    /**
     * Keeps the EMV state for one handler instance (in-progress flag, built card and offered
     * apps); the chip and NFC handlers each have their own copy.
     */
    open inner class DspreadEmvHandler {
        private var onEmvProcess: Boolean = false
        private var emvCard: TransactionCard.Emv? = null
        private var emvApps: List<EmvApp>? = null

        protected fun clearEmv() {
            logContext.start("EmvChipHandler: Clearing")
            onEmvProcess = false
            emvCard = null
            emvApps = null
        }

        /**
         * Public so onEmvTransactionFinalResult can choose between the chip and NFC handlers;
         * startEmv sets it and clearEmv resets it.
         */
        var mOnEmvProcess: Boolean
            get() = onEmvProcess
            set(value) {
                onEmvProcess = value
            }

        protected fun getEmvApps(): List<EmvApp>? = emvApps

        protected fun getEmvCard(): TransactionCard.Emv? = emvCard

        protected fun setEmvApps(apps: List<EmvApp>?) {
            this.emvApps = apps
        }

        protected fun setEmvCard(card: TransactionCard.Emv?) {
            this.emvCard = card
        }

        /**
         * State is cleared and the flag set before the service starts, so callbacks arriving
         * during the start pass runIfInEmv.
         */
        fun startEmv() {
            logContext.start("EmvChipHandler: Requested StartEmv")
            clearEmv()
            onEmvProcess = true
            posService.startEmv()
        }

        /**
         * Outside an EMV process the block is skipped; the state is cleared and EmvStart,
         * EmvSelectApp and EmvOnlineResult fail with EmvError, while a pending Canceling
         * completes.
         */
        protected fun runIfInEmv(func: () -> Unit) {
            if (!onEmvProcess) {
                clearEmv()
                handleEmvError(ReaderError(ReaderErrorType.EmvError, "Not in an emv process"))
            } else {
                func()
            }
        }

        /**
         * The PIN request goes to every EMV-stage key that may be pending, ReadCard included;
         * EmvPostPinStart is left alone because the Pin result hands that operation to the caller.
         */
        protected fun setPinRequest(result: ReadCardResult.Emv) {
            operationsHelper.emitCardResultSuccessAndClean(
                DspreadCardResultOperation.ReadCard,
                result
            )
            operationsHelper.emitCardResultSuccessAndClean(
                DspreadCardResultOperation.EmvStart,
                result
            )
            operationsHelper.emitCardResultSuccessAndClean(
                DspreadCardResultOperation.EmvSelectApp,
                result
            )
            operationsHelper.emitCardResultSuccessAndClean(
                DspreadCardResultOperation.EmvOnlineResult,
                result
            )
        }

        /**
         * Any EMV error also completes a pending cancel with success, so a stop request ends once
         * the EMV flow ends. ReadCard and EmvPostPinStart are not failed here.
         */
        protected fun handleEmvError(error: ReaderError) {
            logContext.withChild { logError(error) }

            operationsHelper.emitEventSuccessAndClean(DspreadEventOperation.Canceling)
            operationsHelper.emitCardResultErrorAndClean(
                DspreadCardResultOperation.EmvStart,
                error
            )
            operationsHelper.emitCardResultErrorAndClean(
                DspreadCardResultOperation.EmvSelectApp,
                error
            )
            operationsHelper.emitCardResultErrorAndClean(
                DspreadCardResultOperation.EmvOnlineResult,
                error
            )
        }
    }

    open inner class DspreadChipHandler : DspreadEmvHandler() {
        /**
         * A new card means any earlier EMV state no longer applies, so it is cleared before
         * ReadCard gets Chip.Inserted.
         */
        fun handleCardInserted() {
            logContext.start("EmvChipHandler: Requested HandleCardInserted") { log("Card inserted") }
            clearEmv()
            operationsHelper.emitCardResultSuccessAndClean(
                DspreadCardResultOperation.ReadCard,
                ReadCardResult.Emv.Chip.Inserted
            )
        }

        /**
         * In an EMV process this fails the EMV keys with EmvReadError; outside one, runIfInEmv
         * fails them with EmvError instead.
         */
        fun handleCardRemoved() {
            logContext.start("EmvChipHandler: Requested HandleCardRemoved")
            runIfInEmv { handleEmvError(ReaderError(ReaderErrorType.EmvReadError)) }
        }

        fun handleOnlineResultRequest(data: ServerTlvResponse) {
            logContext.start("mQposChipHandler: Requested HandleOnlineResultRequest") {
                log("Response type: ${data.responseType}")
            }
            // Both parts come from the server response, and the reader's final result arrives
            // later through onEmvTransactionFinalResult.
            runIfInEmv {
                // The reader takes the response code (tag 8A) followed by the issuer's TLVs.
                posService.sendOnlineResult(data.responseTlv + data.tlvs)
            }
        }

        fun stopEmv() {
            logContext.start("mQposChipHandler: Requested stopEmv")
            runIfInEmv {
                // During an EMV process, stopping sends a fixed response string through the same
                // online-result path, so the reader finishes the transaction itself and answers
                // through the usual callbacks.
                handleOnlineResultRequest(ServerTlvResponse("", "8A025A33"))
            }
        }

        fun handleRequestFinalConfirm() {
            logContext.start("mQposChipHandler: Requested HandleRequestFinalConfirm")
            // The final confirmation is always given; nothing is checked first.
            posService.setEmvFinalConfirm(true)
        }

        fun handleRequestIsServerConnected() {
            logContext.start("mQposChipHandler: Requested HandleRequestIsServerConnected")
            posService.setEmvServerConnected(true)
        }

        /**
         * Builds the chip card from the reader's online-request data and keeps it for the final
         * result. Each required field is checked in turn; the PAN and expiry are decoded, the PIN
         * block KSN normalised and the service code trimmed to three characters.
         */
        fun handleRequestOnline(emvResultData: DspreadEmvResultData) {
            logContext.start("mQposChipHandler: Requested HandleRequestOnline") { log("Online process requested") }
            runIfInEmv {
                val maskedPan = decodeCardNumber(emvResultData.cardNumber)
                val expireDate = decodeExpireDate(emvResultData.expiryDate)
                val encryptedTrack = emvResultData.applicationData
                val trackKsn = emvResultData.extraData
                val pinBlock = emvResultData.pinData?.pinBlock
                val pinBlockKsn = normalizePinblockKsn(emvResultData.pinData?.pinBlockKsn)
                val appLabel = emvResultData.applicationLabel
                val appPreferredName = emvResultData.applicationPreferredName
                val tlvList = emvResultData.tlvs
                // A missing CVM result defaults to signature, as on the NFC path.
                val cvmValue: CvmResult = try {
                    emvResultData.eventBitmap?.asCvmResult() ?: CvmResult.SIGNATURE
                } catch (e: IllegalStateException) {
                    // Only IllegalStateException from asCvmResult is caught; the return leaves the
                    // lambda passed to runIfInEmv, so no card is built.
                    handleEmvError(ReaderError(ReaderErrorType.EmvError, "CVM result is Malformed"))
                    return@runIfInEmv
                }

                // Only the first failing check is reported.
                val error = when {
                    maskedPan == null -> "Card number is null"
                    encryptedTrack == null -> "Encrypted track is null"
                    trackKsn == null -> "Track KSN is null"
                    expireDate == null -> "expireDate is null"
                    tlvList.isNullOrEmpty() -> "TlvList is null or empty"
                    else -> null
                }
                if (error != null) {
                    handleEmvError(ReaderError(ReaderErrorType.EmvError, error))
                    return@runIfInEmv
                }

                // Prefers the application preferred name and falls back to the label when it is
                // null or empty; the label itself may also be null.
                val selectedAppName = if (appPreferredName.isNullOrEmpty()) appLabel else appPreferredName
                val card = TransactionCard.Emv(
                    readMode = CardReadMode.Chip,
                    panMasked = maskedPan,
                    expireDate = expireDate,
                    holderName = emvResultData.cardholderName,
                    serviceCode = normalizeServiceCode(emvResultData.serviceCode),
                    brand = SupportedCardBrand.UNKNOWN,
                    encicryptedData = EncryptedData(encryptedTrack!!, trackKsn!!),
                    pinBlock = when {
                        // Example: no PIN block gives null; a PIN block whose KSN is null, empty
                        // or equal to the invalid constant gives EncryptedData with the block
                        // alone; otherwise both are kept.
                        pinBlock.isNullOrEmpty() -> null
                        pinBlockKsn.isNullOrEmpty() -> EncryptedData(pinBlock)
                        else -> EncryptedData(pinBlock, pinBlockKsn)
                    },
                    emvData = EmvAppData(
                        appSelected = EmvAppSelected(emvResultData.aid.orEmpty(), selectedAppName),
                        tagList = tlvList
                    ),
                    cvmResult = cvmValue
                )
                // Kept for the final transaction result, which approves this card with its tags.
                setEmvCard(card)
                logContext.withChild { log("Chip card must go online") }
                // Success goes to the EMV-stage keys but not to ReadCard, which already ended with
                // Chip.Inserted.
                setEmvSuccess(ReadCardResult.Emv.Chip.MustGoOnline(card))
            }
        }

        /**
         * Only Approved leads to a card result; every other final result fails the EMV keys with
         * EmvError.
         */
        fun handleOnlineTransactionResult(result: DspreadTransactionResult, tlvList: List<Tlv>?) {
            logContext.start("mQposChipHandler: Requested HandleOnlineTransactionResult") { log("Result: $result") }
            runIfInEmv {
                when (result) {
                    DspreadTransactionResult.Approved -> {
                        handleApprovedOnlineTransaction(tlvList)
                    }
                    else -> {
                        handleEmvError(ReaderError(ReaderErrorType.EmvError))
                    }
                }
            }
        }

        /**
         * Any reversal is reported as an EMV error, with no content passed on.
         */
        fun handleReturnReversalData(tlv: String) {
            handleEmvError(ReaderError(ReaderErrorType.EmvError))
        }

        /**
         * Each app is numbered by its position in the reader's list, and that list is stored so
         * handleSelectEmvApp can turn the chosen app back into an index.
         */
        open fun handleMustSelectEmvApp(list: List<String>) {
            logContext.start("EmvChipHandler: Requested HandleMustSelectEmvApp") { log("Apps: $list") }
            runIfInEmv {
                val apps = list.mapIndexed { index, name -> EmvAppIndexed(app = name, index = index) }
                setEmvApps(apps)
                setEmvSuccess(ReadCardResult.Emv.Chip.MustSelectEmvApp(apps))
            }
        }

        fun handleSelectEmvApp(emvApp: EmvApp) {
            runIfInEmv {
                // indexOf gives -1 when the app is not in the stored list, or when no list is
                // stored (orEmpty gives an empty one); that value goes to the service as is.
                posService.selectEmvApp(getEmvApps().orEmpty().indexOf(emvApp))
            }
        }

        /**
         * The post-PIN operation is registered before the EMV check, so it exists even when
         * runIfInEmv skips the block; the Pin result carries a lambda that returns it, so the
         * caller can follow the read after PIN entry.
         */
        fun handleRequestingPin(cardReadMode: CardReadMode) {
            val operationPostPin = operationsHelper.getOperationCardResult(
                DspreadCardResultOperation.EmvPostPinStart
            )
            runIfInEmv {
                setPinRequest(ReadCardResult.Emv.Pin(cardReadMode) { operationPostPin })
            }
        }

        /**
         * Posts the same result to each EMV-stage key, including the post-PIN one; keys that are
         * not pending are ignored.
         */
        protected fun setEmvSuccess(result: ReadCardResult.Emv) {
            operationsHelper.emitCardResultSuccessAndClean(
                DspreadCardResultOperation.EmvStart,
                result
            )
            operationsHelper.emitCardResultSuccessAndClean(
                DspreadCardResultOperation.EmvSelectApp,
                result
            )
            operationsHelper.emitCardResultSuccessAndClean(
                DspreadCardResultOperation.EmvOnlineResult,
                result
            )
            operationsHelper.emitCardResultSuccessAndClean(
                DspreadCardResultOperation.EmvPostPinStart,
                result
            )
        }

        /**
         * The approved result reuses the card stored by handleRequestOnline and adds the final
         * TLVs to it; with no stored card or no tags the EMV keys fail instead.
         */
        private fun handleApprovedOnlineTransaction(tlvList: List<Tlv>?) {
            val emv = getEmvCard()
            if (emv == null) {
                handleEmvError(
                    ReaderError(ReaderErrorType.EmvError, "No previous online data present")
                )
                return
            }
            if (tlvList.isNullOrEmpty()) {
                handleEmvError(ReaderError(ReaderErrorType.EmvError, "Tlv list is null or empty"))
                return
            }
            val resultCard = emv.withAddedTags(tlvList)
            logContext.withChild { log("Online transaction approved") }
            setEmvSuccess(ReadCardResult.Emv.Chip.OnlineResult.Approved(resultCard))
        }

        /**
         * Example: "1234FFFF5678F" becomes "1234****5678*" and then, with the trailing mask
         * dropped, "1234****5678"; only one trailing character is removed.
         */
        private fun decodeCardNumber(cardNumber: String?): String? {
            if (cardNumber == null) return null
            var decodedCardNumber = cardNumber.replace('F', '*')
            // Drop a trailing padding character
            if (decodedCardNumber.endsWith('*'))
                decodedCardNumber = decodedCardNumber.substring(0, decodedCardNumber.length - 1)
            return decodedCardNumber
        }

        /**
         * Keeps the first four characters: "ABCDEF" becomes "ABCD", and a value of four characters
         * or fewer is returned as is.
         */
        private fun decodeExpireDate(expireDate: String?): String? {
            if (expireDate == null) return null
            return if (expireDate.length > 4) expireDate.substring(0, 4) else expireDate
        }

        /**
         * Example: "0201" becomes "201", while "201" or "20" is returned as is.
         */
        internal fun normalizeServiceCode(serviceCode: String?): String? {
            if (serviceCode == null) return null

            // A service code has 3 characters; for a 4 character value the first one is dropped
            return if (serviceCode.length == 4)
                serviceCode.substring(1)
            else
                serviceCode
        }

        /**
         * Maps the invalid KSN constant to null so the PIN block is later wrapped without a KSN.
         */
        internal fun normalizePinblockKsn(pinblockKsn: String?): String? {
            if (pinblockKsn == null) return null
            return if (pinblockKsn == TagValues.INVALID_PIN_KSN) {
                null
            } else {
                pinblockKsn
            }
        }
    }

    /**
     * Builds contactless cards; its results go to ReadCard and EmvPostPinStart, not to the
     * chip-only EMV keys.
     */
    open inner class DspreadNfcHandler : DspreadEmvHandler() {
        /**
         * Returns the PAN unchanged; subclasses can override this to mask or reformat it.
         */
        protected open fun decodeCardNumber(cardNumber: String?) = cardNumber

        /**
         * Unlike the chip path, this does not check the EMV flag; it validates the tap data and
         * posts MustGoOnline, or an error, to ReadCard and EmvPostPinStart.
         */
        fun handleNfcData(nfcData: DspreadNfcResult) {
            logContext.start("EmvNfcHandler: Requested HandleNfcData") { log("NFC data received") }

            val cardHolderName = nfcData.cardHolderName
            val maskedPan: String? = decodeCardNumber(nfcData.cardNumber)
            val cardNumberEncrypted = nfcData.track
            val cardNumberKsn = nfcData.trackKsn
            val serviceCode = nfcData.serviceCode
            val cardExpiration = nfcData.expireDate
            val pinBlock: String? = nfcData.pinData?.pinBlock
            val pinBlockKsn: String? = nfcData.pinData?.pinBlockKsn

            // Application label is the name that appears in the card payment terminal selection list
            val appLabel: String? = nfcData.appLabel
            // Application preferred name is the same as the label, but used in the payment
            // widget rather than the payment terminal.
            // For us this value is preferred.
            val appPreferredName: String? = nfcData.appPreferredName
            // The AID falls back to the dedicated file name when it is null or empty, and to an
            // empty string when both are missing.
            var aid = nfcData.aid
            if (aid.isNullOrEmpty()) {
                aid = nfcData.dedicatedFn
            }
            if (aid.isNullOrEmpty()) {
                aid = ""
            }
            val tlvList = nfcData.tlvList
            var cvmValue: CvmResult = CvmResult.SIGNATURE
            // A null CVM result keeps the signature default; a malformed one reports an error
            // here, and execution then continues to the checks below.
            try {
                cvmValue = nfcData.cvmResult?.asCvmResult() ?: cvmValue
            } catch (e: IllegalStateException) {
                handleNfcError(ReaderError(ReaderErrorType.EmvError, "CVM result is Malformed"))
            }

            // Only the first failing check is reported. Unlike the chip path, at least one of the
            // label and preferred name must be present here.
            val error = when {
                maskedPan == null -> ReaderError(ReaderErrorType.EmvError, "expireDate is null")
                cardNumberEncrypted == null -> ReaderError(
                    ReaderErrorType.EmvError,
                    "track is null"
                )

                cardNumberKsn == null -> ReaderError(
                    ReaderErrorType.EmvError,
                    "tracksn is null"
                )

                cardExpiration == null -> ReaderError(
                    ReaderErrorType.EmvError,
                    "expireDate is null"
                )

                appLabel == null && appPreferredName == null -> ReaderError(
                    ReaderErrorType.EmvError,
                    "AppLabel and AppPreferred name are null"
                )

                tlvList.isNullOrEmpty() -> ReaderError(
                    ReaderErrorType.EmvError,
                    "TlvList is null or empty"
                )

                else -> null
            }
            if (error != null) {
                handleNfcError(error)
                return
            }

            // Use the app preferred name unless it is null or empty
            val selectedAppName = if (appPreferredName.isNullOrEmpty()) appLabel else appPreferredName

            val emvAppSelected = EmvAppSelected(aid, selectedAppName)

            // The values were validated above, so they are not null here
            val emv = TransactionCard.Emv(
                readMode = CardReadMode.Nfc,
                panMasked = maskedPan!!,
                expireDate = cardExpiration!!,
                holderName = cardHolderName,
                serviceCode = serviceCode,
                brand = SupportedCardBrand.UNKNOWN,
                encicryptedData = EncryptedData(cardNumberEncrypted!!, cardNumberKsn!!),
                pinBlock = when {
                    pinBlock.isNullOrEmpty() -> null
                    pinBlockKsn.isNullOrEmpty() -> EncryptedData(pinBlock)
                    else -> EncryptedData(pinBlock, pinBlockKsn)
                },
                emvData = EmvAppData(
                    appSelected = emvAppSelected,
                    tagList = nfcData.tlvList
                ),
                cvmResult = cvmValue
            )
            logContext.withChild { log("NFC card read") }
            handleNfcSuccess(ReadCardResult.Emv.Nfc.MustGoOnline(emv))
        }

        /**
         * No result is reported as success here: Cancel completes a pending cancel and fails the
         * read with HardwareCanceled, and any other result fails it with EmvError.
         */
        fun handleOnlineTransactionResult(result: DspreadTransactionResult, tlvList: List<Tlv>?) {
            logContext.start("mQposNfcHandler: Requested HandleOnlineTransactionResult") { log("Result: $result") }
            val error = when (result) {
                DspreadTransactionResult.Cancel -> {
                    operationsHelper.emitEventSuccessAndClean(DspreadEventOperation.Canceling)
                    ReaderError(ReaderErrorType.HardwareCanceled)
                }
                else -> ReaderError(ReaderErrorType.EmvError)
            }

            handleNfcError(error)
        }

        /**
         * Same as the chip version, except that the EMV flag is not checked before the Pin result
         * is posted.
         */
        fun handleRequestingPin(cardReadMode: CardReadMode) {
            val operationPostPin = operationsHelper.getOperationCardResult(
                DspreadCardResultOperation.EmvPostPinStart
            )
            setPinRequest(ReadCardResult.Emv.Pin(cardReadMode) { operationPostPin })
        }

        /**
         * Fails both keys an NFC read can be waiting on; whichever is not pending is ignored.
         */
        private fun handleNfcError(error: ReaderError) {
            logContext.withChild { logError(error) }

            operationsHelper.emitCardResultErrorAndClean(
                DspreadCardResultOperation.ReadCard,
                error
            )
            operationsHelper.emitCardResultErrorAndClean(
                DspreadCardResultOperation.EmvPostPinStart,
                error
            )
        }

        private fun handleNfcSuccess(result: ReadCardResult.Emv) {
            operationsHelper.emitCardResultSuccessAndClean(
                DspreadCardResultOperation.ReadCard,
                result
            )
            operationsHelper.emitCardResultSuccessAndClean(
                DspreadCardResultOperation.EmvPostPinStart,
                result
            )
        }
    }

    /**
     * Builds magnetic-stripe cards from swipe results and keeps the last one read in
     * mLastReadCard.
     */
    open inner class DspreadSwipeHandler {
        // Holds the last successfully read swipe card
        var mLastReadCard: ReadCardResult.Swipe? = null

        protected fun clean() {
            logContext.start("SwipeHandler: Clearing")
            mLastReadCard = null
        }


        /**
         * Example PAN: "412345xxxxxx1234" is upper-cased to "412345XXXXXX1234" and masked to
         * "412345******1234". The service code must be exactly three characters and the PAN at
         * least six.
         */
        fun handleResult(tradeResultData: DspreadSwipeResult) {
            logContext.start("SwipeHandler: Requested HandleResult") { log("Swipe result received") }
            // The previous card is dropped first, so a failed swipe leaves mLastReadCard null.
            clean()
            val pan = tradeResultData.cardNumber?.uppercase()?.replace('X', '*')
            val serviceCode = tradeResultData.serviceCode
            val expireDate = tradeResultData.expireDate
            val holderName = tradeResultData.cardHolderName
            // A missing track 1 is sent as an empty string
            val encTrackData1 = tradeResultData.encTrackData1 ?: ""
            val encTrackData2 = tradeResultData.encTrackData2
            val tracksKsn = tradeResultData.trackKsn

            val error = when {
                serviceCode.isNullOrEmpty() || serviceCode.length != 3 -> "Service Code is null or invalid"
                pan.isNullOrEmpty() || pan.length < 6 -> "PAN is null or invalid"
                expireDate == null -> "ExpireDate is null or invalid"
                encTrackData2.isNullOrEmpty() -> "EncTrackData2 is null or invalid"
                tracksKsn.isNullOrEmpty() -> "TrackKSN is null or invalid"
                else -> null
            }
            if (error != null) {
                handleSwipeError(error)
                return
            }

            // The values were validated above, so they are not null here
            val cardEncrypted = EncryptedData("$encTrackData1=$encTrackData2", tracksKsn!!)
            val magnetic = TransactionCard.Magnetic(
                panMasked = pan!!,
                expireDate = expireDate!!,
                holderName = holderName,
                serviceCode = serviceCode,
                encicryptedData = cardEncrypted,
                pinBlock = null,
                isFallback = false
            )

            val swipeCard = ReadCardResult.Swipe(magnetic)
            mLastReadCard = swipeCard
            logContext.withChild { log("Swipe card read") }
            operationsHelper.emitCardResultSuccessAndClean(
                DspreadCardResultOperation.ReadCard,
                swipeCard
            )
        }

        /**
         * Besides failing ReadCard with SwipeError, the reader is reset after a 400 ms delay.
         */
        private fun handleSwipeError(message: String) {
            logContext.withChild { log("Swipe error: $message") }
            operationsHelper.emitCardResultErrorAndClean(
                DspreadCardResultOperation.ReadCard,
                ReaderError(ReaderErrorType.SwipeError, message)
            )
            reset()
        }
    }

    /**
     * The 400 ms sleep runs before the reset request, and the reset itself only goes to the
     * service when the state is not NotConnected.
     */
    protected open fun reset() {
        coroutineScope.launch {
            sleep()
            resetPosInternal()
        }
    }

    /**
     * Ends the service's connection work; called from onDisconnected and from the connection error
     * paths.
     */
    protected fun doFinalize() {
        posService.finish()
    }

    /**
     * With nothing connected the disconnect succeeds at once; otherwise the request goes to the
     * service and onDisconnected or handleDisconnectingError ends it.
     */
    private fun disconnectInternal() {
        when (state) {
            State.NotConnected -> operationsHelper.emitEventSuccessAndClean(DspreadEventOperation.Disconnection)
            else -> {
                state = State.Disconnecting
                posService.disconnect()
            }
        }
    }

    private suspend fun configureReader(configuration: ReaderConfiguration) {
        doIfConnectedOrFail {
            doSetReaderConfiguration(configuration)
        }
    }

    private suspend fun requestPosId() {
        doIfConnectedOrFail {
            posService.getPosId()
        }
    }

    /**
     * Steps run in order: insertion check, trade-mode choice, transaction-type mapping, amount,
     * then waiting for a card. The timeout is divided by 1000 and truncated, so 30000 gives 30 and
     * 999 gives 0.
     */
    private suspend fun startReaderTransactionInternal(request: ReaderTransactionRequest) {
        doIfConnectedOrFail {
            if (checkCardInsertionStatus(request.cardInsertionStatus)) {
                logContext.start("CardInsertionState: OK. Proceeding")
                val tradeMode = selectTradeMode(request)
                val transactionType = when (request.transactionType) {
                    TransactionType.Sale -> DspreadTransactionType.Goods
                    // Cancellations and refunds are both sent to the reader as refunds.
                    TransactionType.Cancel, TransactionType.Refund -> DspreadTransactionType.Refund
                }
                if (tradeMode == null) {
                    logContext.start("Start reader transaction failed: ReaderTransactionRequestNotSupported")
                    operationsHelper.emitCardResultErrorAndClean(
                        DspreadCardResultOperation.ReadCard,
                        ReaderError(ReaderErrorType.ReaderTransactionRequestNotSupported)
                    )
                } else {
                    posService.setAmount(request.amount, transactionType)
                    try {
                        // A trade mode the service rejects fails ReadCard with
                        // ReaderTransactionRequestNotSupported; the amount has already been set by
                        // then.
                        posService.waitForCard(tradeMode, request.timeout.div(1000).toInt())
                    } catch (e: TradeModeNotSupportedException) {
                        operationsHelper.emitCardResultErrorAndClean(
                            DspreadCardResultOperation.ReadCard,
                            ReaderError(ReaderErrorType.ReaderTransactionRequestNotSupported)
                        )
                    }

                }
            }
        }
    }

    private suspend fun stopChipEmvInternal() {
        doIfConnectedOrFail {
            // State changes to Canceling before the stop request, so any error the reader reports
            // next goes to handleCancelingError.
            state = State.Canceling
            mChipHandler.stopEmv()
        }
    }

    protected fun completeGetInfoWithError(message: String) {
        logContext.start("Completing: GetInfo with error") { log("Message: $message") }
        operationsHelper.emitInfoErrorAndClean(ReaderError(ReaderErrorType.GetInfoError, message))
    }

    /**
     * Example: swipe and NFC without chip returns null, and so does a request with no read modes;
     * startReaderTransactionInternal then fails ReadCard with
     * ReaderTransactionRequestNotSupported.
     */
    private fun selectTradeMode(request: ReaderTransactionRequest): DspreadCardTradeMode? {
        val swipe = request.hasReadMode(CardReadMode.Swipe)
        val chip = request.hasReadMode(CardReadMode.Chip)
        val nfc = request.hasReadMode(CardReadMode.Nfc)
        return when {
            swipe && chip && nfc -> DspreadCardTradeMode.SwipeTapInsert
            swipe && chip && !nfc -> DspreadCardTradeMode.SwipeInsert
            swipe && nfc -> null // Swipe with NFC but without chip is not supported
            swipe -> DspreadCardTradeMode.Swipe
            chip && nfc -> DspreadCardTradeMode.TapInsert
            chip -> DspreadCardTradeMode.Insert
            nfc -> DspreadCardTradeMode.Tap
            else -> null
        }
    }

    /**
     * Returns whether the read may go ahead. Inserted and NotInserted query the service and, on a
     * mismatch, fail ReadCard with CardMustBeInserted or MustRemoveCard; Any does not query the
     * reader.
     */
    private fun checkCardInsertionStatus(requestedStatus: CardInsertionStatus): Boolean {
        logContext.start("Checking CardInsertionState") { log("Requested status: $requestedStatus") }
        return when (requestedStatus) {
            CardInsertionStatus.Inserted -> {
                val isInserted = posService.isCardExist(20)
                if (!isInserted) {
                    logContext.start("CardInsertionState: FAILED. Inserted requested, but was not inserted.")
                    operationsHelper.emitCardResultErrorAndClean(
                        DspreadCardResultOperation.ReadCard,
                        ReaderError(
                            ReaderErrorType.CardMustBeInserted
                        )
                    )
                }
                isInserted
            }

            CardInsertionStatus.NotInserted -> {
                val isInserted = posService.isCardExist(20)
                if (isInserted) {
                    logContext.start("CardInsertionState: FAILED. Not inserted requested, but was inserted.")
                    operationsHelper.emitCardResultErrorAndClean(
                        DspreadCardResultOperation.ReadCard,
                        ReaderError(
                            ReaderErrorType.MustRemoveCard
                        )
                    )
                }
                isInserted.not()
            }

            CardInsertionStatus.Any -> true
        }
    }

    /**
     * Logs the error one level below the given log element; there is an overload for reader errors
     * and one for Dspread errors.
     */
    private fun LogElement.logError(error: DspreadError) {
        withLowerChild { log("Error: $error") }
    }

    private fun LogElement.logError(error: ReaderError) {
        withLowerChild { log("Error: $error") }
    }

    /**
     * Reached through reset(); it is skipped, and everything pending fails, when the state is
     * NotConnected.
     */
    private suspend fun resetPosInternal() {
        doIfConnectedOrFail {
            posService.reset()
        }
    }

    /**
     * Suspends the coroutine for 400 ms rather than blocking a thread; reset() calls it before
     * resetting the reader.
     */
    protected suspend fun sleep() {
        logContext.start("Sleeping for 400ms")
        delay(400)
    }

    /**
     * The state and device are set before the connect call, so callbacks during connection see
     * Connecting and onInfoResult has a device name.
     */
    private fun handleScanData(device: ScanData) {
        try {
            initPosService()
            state = State.Connecting
            connectedDevice = device
            // Only a Bluetooth interface leads to a connection attempt, using its MAC; any other
            // interface fails Connection with InvalidDeviceConnectionInterface.
            val dspreadConnectionInterface = when (val connection = device.connectionInterface) {
                is ConnectionInterface.Bluetooth -> connection
                else -> null
            }
            // Only Bluetooth connections are supported
            if (dspreadConnectionInterface != null) {
                posService.connectBluetoothDevice(dspreadConnectionInterface.mac)
            } else {
                logContext.start("Connect failed: InvalidDeviceConnectionInterface")
                operationsHelper.emitEventErrorAndClean(
                    DspreadEventOperation.Connection,
                    ReaderError(ReaderErrorType.InvalidDeviceConnectionInterface)
                )
            }
        } catch (e: AlreadyConnectedException) {
            logContext.start("Connect failed: ConnectionError - AlreadyConnectedException")
            operationsHelper.emitEventErrorAndClean(
                DspreadEventOperation.Connection,
                ReaderError(ReaderErrorType.ConnectionError)
            )
        }
    }

    /**
     * Sets Canceling and resets the reader; a DEVICE_RESET reported afterwards is what
     * handleCancelingError treats as the cancel having finished.
     */
    private fun cancelWaitForCard(): LiveData<Operation<ReaderError, Unit>> {
        val readerCancelResult =
            operationsHelper.getOperationEvent(DspreadEventOperation.Canceling)
        coroutineScope.launch {
            doIfConnectedOrFail {
                state = State.Canceling
                posService.reset()
            }
        }
        return readerCancelResult
    }

    /**
     * Any state other than NotConnected runs the block, Connecting and Canceling included. When
     * NotConnected, every pending operation fails with ConnectionError, including the one the
     * caller has just registered.
     */
    protected suspend fun doIfConnectedOrFail(func: suspend () -> Unit) {
        when (state) {
            State.NotConnected -> operationsHelper.emitErrorForAllOperations(ReaderError(ReaderErrorType.ConnectionError))
            else -> func()
        }
    }
}
