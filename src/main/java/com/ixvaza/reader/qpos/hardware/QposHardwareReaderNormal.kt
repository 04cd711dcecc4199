/*
 * Drives a QPOS card reader through an IQposService, covering EMV bin and XML files, firmware,
 * reader configuration and swipe PIN entry, and handles the service's replies in the inner
 * QposCallbackImpl. Each public request first gets a LiveData operation from mOperationHelper and
 * then launches work on mCoroutineScope. A later callback emits success or error on that same
 * operation. readerModel, worked out from the bootloader version and the serial, decides whether
 * swipe PIN is offered and whether contactless CVM limits go out as separate TLVs queued in
 * pendingEmvTlvs. A firmware update runs across onReturnUpdateFirmwareResult, onDisconnected and
 * onConnected, with a backoff reconnect between them.
 */
package com.ixvaza.reader.qpos.hardware

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.cps.model.checkout.model.bankCard.EncryptedData
import com.ixvaza.cps.model.model.reader.ReaderModel
import com.ixvaza.cps.model.model.reader.config.PinEncryptionAlgorithm
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.reader.BatteryInfo
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.others.io.FileWrapper
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.asHotStream
import com.ixvaza.cps.utils.operations.switchMapWhenSuccess
import com.ixvaza.cps.utils.time.ExponentialBackoff
import com.ixvaza.reader.dspread.DspreadHardwareReader
import com.ixvaza.reader.dspread.configuration.asTags
import com.ixvaza.reader.dspread.configuration.getContactlessCvmLimit
import com.ixvaza.reader.dspread.configuration.getContactlessCvmLimitWithExponentPlusOne
import com.ixvaza.reader.dspread.model.DspreadFirmwareUpdateResult
import com.ixvaza.reader.dspread.model.DspreadInfoData
import com.ixvaza.reader.dspread.model.DspreadPinData
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.ixvaza.reader.model.device.ConnectionInterface
import com.ixvaza.reader.model.device.ScanData
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.model.operation.ReaderErrorType
import com.ixvaza.reader.model.operation.ReaderOperationUtils
import com.ixvaza.reader.qpos.configuration.QposConfig
import com.ixvaza.reader.qpos.configuration.QposContactlessCvmLimit
import com.ixvaza.reader.qpos.wrapper.QposMapKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.concurrent.TimeoutException
import java.util.Date

/**
 * The same service goes to DspreadHardwareReader, and qposService below keeps its own reference
 * for the calls this class makes itself.
 */
class QposHardwareReaderNormal(
    mQposService: IQposService,
    mCoroutineScope: CoroutineScope,
    logContextFactory: LogContextFactory,
) : DspreadHardwareReader(
    logContextFactory,
    "QPOSLOG - HardwareReaderQPOS",
    mCoroutineScope,
    mQposService
), QposHardwareReader {

    /**
     * This is the listener handed to qposService.init, and it also holds the firmware update state
     * that FirmwareReconnectCoroutine writes.
     */
    private val callbackImpl: QposCallbackImpl = QposCallbackImpl()
    private val qposService: IQposService = mQposService

    /**
     * Kept as the inner SwipePinHandler type so requestPinForSwipe and handlePinResult can be
     * called on it directly; mSwipeHandler hands the same instance to the base class.
     */
    private val swipeHandler = SwipePinHandler()
    private val chipHandler = DspreadChipHandler()
    private val nfcHandler = DspreadNfcHandler()

    /**
     * Null until onInfoResult resolves it, and null again after an ordinary disconnect; both swipe
     * PIN support and the separate CVM limit TLVs depend on it.
     */
    private var readerModel: ReaderModel? = null

    // Contactless CVM limit TLVs still to be sent one by one after the main EMV update
    private val pendingEmvTlvs = mutableListOf<String>()

    /**
     * Returns the UpdateConfiguration operation at once and sends the two files in the background,
     * so the caller learns the outcome only through that LiveData.
     */
    override fun configureEmvWithBinFiles(appCapkPair: QposConfig.AppCapkPair): LiveData<Operation<ReaderError, Unit>> {
        LOG_CONTEXT.start("Requested: configureEmvWithFiles", BinFilesLogBlock(appCapkPair))

        val operation =
            mOperationHelper.getOperationEvent(DspreadEventOperation.UpdateConfiguration)

        // The operation is obtained before the launch, so the background work always starts after
        // it exists.
        mCoroutineScope.launch { updateEmvWithBinFiles(appCapkPair) }

        return operation
    }

    /**
     * Same pattern as configureEmvWithBinFiles, with the single XML file sent as text.
     */
    override fun configureEmvWithXmlFile(emvXml: QposConfig.EmvXmlFile): LiveData<Operation<ReaderError, Unit>> {
        LOG_CONTEXT.start("Requested: configureEmvWithXmlFile", XmlLogBlock(emvXml))
        val operation = mOperationHelper.getOperationEvent(DspreadEventOperation.UpdateConfiguration)

        mCoroutineScope.launch { updateEmvXmlFile(emvXml.configFile) }

        return operation
    }

    /**
     * Starts the firmware flow: pushFirmware sends the file, then onReturnUpdateFirmwareResult,
     * onDisconnected and onConnected carry the UpdateFirmware operation to its end.
     */
    override fun configureFirmwareWithFile(firmwareFile: QposConfig.FirmwareFile) : LiveData<Operation<ReaderError, Unit>> {
        LOG_CONTEXT.start("Requested: configureFirmwareWithFile", FirmwareLogBlock(firmwareFile))
        val operation = mOperationHelper.getOperationEvent(DspreadEventOperation.UpdateFirmware)

        mCoroutineScope.launch { updateFirmwareFile(firmwareFile.firmwareFile) }

        return operation
    }

    /**
     * Wraps the work in SetConfigurationUpdate so it runs through the same connected-device gate
     * as the file updates.
     */
    override suspend fun doSetReaderConfiguration(readerConfiguration: ReaderConfiguration) {
        doIfConnectedOrFail(SetConfigurationUpdate(readerConfiguration, this))
    }

    override val mChipHandler: DspreadChipHandler get() = chipHandler
    override val mNfcHandler: DspreadNfcHandler get() = nfcHandler
    override val mSwipeHandler: DspreadSwipeHandler get() = swipeHandler

    /**
     * Retry is not offered by this reader: each call returns a fresh LiveData that already holds
     * an Other error and never touches the device.
     */
    override fun tryAgain(): LiveData<Operation<ReaderError, ReadCardResult>> = MutableLiveData<Operation<ReaderError, ReadCardResult>>(
        Operation.Error(ReaderError(ReaderErrorType.Other, "Operation not supported by this reader"))
    )

    /**
     * Likewise returns a ready Terminated error without calling the reader.
     */
    override fun readNfcCardTerminated(): LiveData<Operation<ReaderError, ReadCardResult>> =
        MutableLiveData<Operation<ReaderError, ReadCardResult>>(Operation.Error(ReaderError(ReaderErrorType.Terminated)))

    override fun requestSwipePin(swipeResult: ReadCardResult.Swipe): LiveData<Operation<ReaderError, ReadCardResult>> {
        LOG_CONTEXT.start("Requested: Request swipe pin", SwipeLogBlock(swipeResult))
        return swipePinOperation(swipeResult)
    }

    /**
     * With the model already known the request goes straight on; otherwise getInfo runs first and
     * the model in its result decides, so a swipe PIN asked for before any info request still gets
     * a model check.
     */
    private fun swipePinOperation(swipeResult: ReadCardResult.Swipe): LiveData<Operation<ReaderError, ReadCardResult>> =
        readerModel?.let { swipePinOperationForModel(swipeResult, it) }
            ?: swipePinOperationAfterInfo(swipeResult)

    /**
     * callbackImpl is registered as the service listener here, so none of the callbacks below can
     * arrive before this runs.
     */
    override fun initPosService() {
        qposService.init(callbackImpl)
    }

    private fun swipePinOperationForModel(
        swipeResult: ReadCardResult.Swipe, readerModel: ReaderModel
    ): LiveData<Operation<ReaderError, ReadCardResult>> {
        // Only Mini and Cute get PIN entry; any other model, DspreadQposBt included, gets an
        // immediate PinNotSupported error.
        return when (readerModel) {
            ReaderModel.DspreadQposMini, ReaderModel.DspreadQposCute -> {mOperationHelper.getOperationCardResult(
                DspreadCardResultOperation.RequestPin
            ).apply {
                // The RequestPin operation exists before requestPinForSwipe runs, so both its
                // error paths and the later handlePinResult emit onto it.
                mCoroutineScope.launch { swipeHandler.requestPinForSwipe(swipeResult) }
            }}

            else -> ReaderOperationUtils.getErrorOperation(
                ReaderErrorType.PinNotSupported,
                "Not Supported"
            )
        }
    }

    /**
     * switchMapWhenSuccess passes only a successful info result on to the model check, and the
     * chained LiveData is then made hot with asHotStream.
     */
    private fun swipePinOperationAfterInfo(swipeResult: ReadCardResult.Swipe): LiveData<Operation<ReaderError, ReadCardResult>> =
        getInfo().switchMapWhenSuccess { swipePinOperationForModel(swipeResult, it.model) }.asHotStream()

    /**
     * Links an earlier swipe to its PIN: requestPinForSwipe asks the reader for a PIN, and the
     * reply comes back through onPinResult into handlePinResult.
     */
    inner class SwipePinHandler : DspreadSwipeHandler() {

        fun handlePinResult(data: DspreadPinData) {
            LOG_CONTEXT.start("SwipeHandler: Received OnPinResult", PinResultBlock(data))
            // With no stored swipe, the PIN result is dropped and nothing is emitted for
            // RequestPin.
            mLastReadCard?.run {
                when (data.pinBlock) {
                    null -> {
                        LOG_CONTEXT.withChild(NullPinBlock)
                        mOperationHelper.emitCardResultErrorAndClean(
                            DspreadCardResultOperation.RequestPin,
                            ReaderError(ReaderErrorType.SwipeError, "Pin Block is null or invalid")
                        )
                    }
                    else -> {
                        // With no KSN only the PIN block is wrapped; otherwise the block and its
                        // KSN both go into EncryptedData.
                        val encryptedData: EncryptedData =
                            if (data.pinBlockKsn == null) EncryptedData(data.pinBlock!!)
                            else EncryptedData(data.pinBlock!!, data.pinBlockKsn!!)
                        // withPinData gives the swipe result with the PIN data added, and that
                        // value, not mLastReadCard itself, is what the caller receives.
                        val swipeWithPinBlock: ReadCardResult.Swipe = this.withPinData(encryptedData)
                        LOG_CONTEXT.withChild(SwipeWithPinBlock(swipeWithPinBlock))
                        mOperationHelper.emitCardResultSuccessAndClean(
                            DspreadCardResultOperation.RequestPin,
                            swipeWithPinBlock
                        )
                        // The handler's own clean() runs only on success; the error branch relies
                        // on emitCardResultErrorAndClean alone.
                        clean()
                    }
                }
            }
        }

        fun requestPinForSwipe(swipeResult: ReadCardResult.Swipe) {
            LOG_CONTEXT.start(
                "SwipeHandler: Requested SwipePin", SwipeResultBlock(swipeResult)
            )
            // A when with a subject compares by equality, so the request must carry the stored
            // swipe result or one equal to it; anything else is refused.
            when (swipeResult) {
                mLastReadCard -> {
                    val maskedPan = swipeResult.card.maskedPan
                    when (maskedPan) {
                        null -> {
                            LOG_CONTEXT.withChild(MaskedPanBlock)
                            mOperationHelper.emitCardResultErrorAndClean(
                                DspreadCardResultOperation.RequestPin,
                                ReaderError(ReaderErrorType.SwipeError, "MaskedPan is null")
                            )
                        }
                        else -> {
                            // The PIN entered for this masked PAN comes back later through
                            // onPinResult.
                            qposService.getPin(
                                maskedPan, 30
                            )
                        }
                    }
                }
                else -> {
                    LOG_CONTEXT.withChild(NoSwipeBlock)
                    mOperationHelper.emitCardResultErrorAndClean(
                        DspreadCardResultOperation.RequestPin, ReaderError(
                            ReaderErrorType.SwipeError, "No Previous SwipeCard to request pin from"
                        )
                    )
                }
            }
        }
    }

    /**
     * Receives the IQposService callbacks. Its firmware fields outlive a disconnect and reconnect,
     * so resetState runs whenever a firmware update ends on reconnect or on timeout.
     */
    inner class QposCallbackImpl : DspreadCallbackImpl(), IQposService.Listener {

        /**
         * Holds the success or failure emitter chosen by onReturnUpdateFirmwareResult until the
         * device is back or is found gone; null at onConnected during a firmware update is
         * reported as a failure.
         */
        private var onFirmwareUpdateDone: (() -> Unit)? = null
        /**
         * Set true by FirmwareReconnectCoroutine on each attempt and cleared by resetState.
         */
        internal var firmwareUpdateInProgress: Boolean = false
        /**
         * Kept so onConnected can complete the reconnect backoff that is running.
         */
        internal var backoff: ExponentialBackoff? = null

        /**
         * Clears every firmware field together so the next update starts with no leftover emitter
         * or backoff.
         */
        internal fun resetState() {
            onFirmwareUpdateDone = null
            firmwareUpdateInProgress = false
            backoff = null
        }

        override fun onReturnUpdateFirmwareResult(information: DspreadFirmwareUpdateResult) {
            LOG_CONTEXT.start(
                "Received: onReturnUpdateFirmwareResult", FirmwareResultBlock(information)
            )
            // Example: UpdateSuccess while connected stores FirmwareSuccessEmitter, finishes the
            // service session and starts reconnecting, and the emitter fires later in onConnected.
            when (information) {
                DspreadFirmwareUpdateResult.UpdateSuccess -> onFirmwareUpdateDone =
                    FirmwareSuccessEmitter(
                        this@QposHardwareReaderNormal
                    )
                // A progress report while connected changes nothing: the update goes on, with no
                // finish or reconnect. Without a device it takes the disconnect path below.
                DspreadFirmwareUpdateResult.Updating -> if (mConnectedDevice != null) return
                else -> onFirmwareUpdateDone = FirmwareFailureEmitter(
                    this@QposHardwareReaderNormal, information
                )
            }

            when (val connectedDevice = mConnectedDevice) {
                null -> {
                    // With no device to reconnect to, the stored outcome is emitted now; for
                    // Updating this is whatever an earlier result stored, which may be nothing.
                    onFirmwareUpdateDone?.invoke()
                    onFirmwareUpdateDone = null
                    // Emitting first matters because onDisconnected checks whether UpdateFirmware
                    // is still in course and, if so, starts progress polling instead of the normal
                    // disconnect cleanup.
                    onDisconnected()
                }
                else -> {
                    // The current session is finished before reconnecting, and the reconnect uses
                    // the device data saved in connectedDevice.
                    qposService.finish()
                    mCoroutineScope.launch(
                        block = FirmwareReconnectCoroutine(
                            this@QposHardwareReaderNormal, this, connectedDevice
                        )
                    )
                }
            }
        }

        override fun onDisconnected() {
            // While UpdateFirmware is in course, a disconnect is not treated as an ordinary one:
            // model and serial are kept and progress is polled instead.
            if (mOperationHelper.hasEventInCourse(DspreadEventOperation.UpdateFirmware)) {
                mCoroutineScope.launch(block = FirmwareUpdateCoroutine(this@QposHardwareReaderNormal))
            } else {
                super.onDisconnected()

                // Both are cleared so the next connection resolves the model again from fresh
                // info.
                readerModel = null
                serial = null
            }
        }

        override fun onConnected() {
            when {
                mOperationHelper.hasEventInCourse(DspreadEventOperation.UpdateFirmware) -> {
                    LOG_CONTEXT.start("Received: onConnected after firmware update. Completing Firmware Operation")
                    // Example: a stored FirmwareFailureEmitter turns reconnection into that error;
                    // if nothing was stored, the update is reported as failed.
                    when (val done = onFirmwareUpdateDone) {
                        null -> mOperationHelper.emitEventErrorAndClean(
                            DspreadEventOperation.UpdateFirmware,
                            ReaderError(
                                ReaderErrorType.ConfigurationError,
                                "Firmware update failed"
                            )
                        )
                        else -> done.invoke()
                    }
                    // Stops the reconnect loop now that the link is back, then clears all firmware
                    // state.
                    backoff?.complete()
                    resetState()
                }
                else -> super.onConnected()
            }
        }

        /**
         * The model is set before the super call, so any code reached from super.onInfoResult
         * reads the resolved value.
         */
        override fun onInfoResult(infoData: DspreadInfoData) {
            readerModel = resolveReaderModel(infoData)
            LOG_CONTEXT.start("Received: onInfoResult", ModelInfoBlock(this@QposHardwareReaderNormal))
            when (readerModel) {
                null -> completeGetInfoWithError("ReaderType is null")
                else -> super.onInfoResult(infoData)
            }
        }

        override fun createReaderInfo(
            serial: String?,
            name: String,
            firmware: String,
            hardwareVersion: String,
            bootloaderVersion: String?,
            readerBatteryInfo: BatteryInfo
        ): ReaderInfo {
            // The bootloader check repeats here and can raise readerModel to Cute; readerModel!!
            // throws if no model was resolved before this call.
            val bootloader = QposBootloaderVersion(bootloaderVersion)
            if (isNewerThanBaseline(bootloader)) {
                readerModel = ReaderModel.DspreadQposCute
            }
            return ReaderInfo(
                serial, name, firmware, hardwareVersion, readerModel!!, readerBatteryInfo
            )
        }

        override fun onRequestTime() {
            LOG_CONTEXT.start("Received: OnRequestTime")
            // Fourteen digits of local time, from year down to seconds, built fresh for each
            // request.
            val dateString =
                SimpleDateFormat("yyyyMMddHHmmss").format(Date())
            qposService.sendTime(dateString)
        }

        override fun onRequestingPinAutomatically() {
            LOG_CONTEXT.start("Received: OnRequestingPinAutomatically")
            // An active EMV chip flow takes the PIN request; otherwise it goes to the NFC handler.
            when {
                chipHandler.mOnEmvProcess -> chipHandler.handleRequestingPin(CardReadMode.Chip)
                else -> nfcHandler.handleRequestingPin(CardReadMode.Nfc)
            }
        }

        override fun onPinResult(data: DspreadPinData) {
            LOG_CONTEXT.start("Received: OnPinResult", PinDataBlock(data))
            // PIN results are routed only to the swipe handler.
            swipeHandler.handlePinResult(data)
        }

        override fun onReturnUpdateEmvResult(success: Boolean) {
            LOG_CONTEXT.start("Received: onReturnUpdateEmvResult", SuccessBlock(success))
            // Each success either ends the run or sends the next queued TLV, whose own reply comes
            // back here. Example: a Cute with N queued CVM TLVs needs N+1 successes before
            // PreparingForProcess succeeds.
            when (success) {
                true -> when {
                    pendingEmvTlvs.isEmpty() -> {
                        LOG_CONTEXT.start("Prepare for processing succeed")
                        mOperationHelper.emitEventSuccessAndClean(DspreadEventOperation.PreparingForProcess)
                    }
                    else -> processNextEmvTlv()
                }
                // Any failure ends the whole run with an error, and TLVs still queued stay there
                // until the next startConfiguration clears them.
                false -> mOperationHelper.emitEventErrorAndClean(
                    DspreadEventOperation.PreparingForProcess,
                    ReaderError(ReaderErrorType.ConfigurationError, "Failed to updated ReaderConfiguration")
                )
            }
        }

        override fun onCardWasRemoved() {
            chipHandler.handleCardRemoved()
        }

        /**
         * Gives log output the bare class name.
         */
        override fun toString(): String = this::class.simpleName.toString()
    }

    /**
     * Reads and logs progress, then waits 5 seconds, repeating until the service reports 100 or
     * more; because the wait follows each read, the final read is also followed by a delay.
     */
    private suspend fun updateFirmwareState() {
        do {
            val progress = qposService.getUpdateProgress()
            LOG_CONTEXT.log("Update Firmware Progress: $progress")
            delay(5000L)
        } while (progress < 100)
    }

    /**
     * Each update helper wraps its work in a suspend block and passes it to doIfConnectedOrFail.
     */
    private suspend fun updateEmvWithBinFiles(appCapkPair: QposConfig.AppCapkPair) =
        doIfConnectedOrFail(BinFilesUpdate(appCapkPair, this))

    private suspend fun updateFirmwareFile(firmwareFile: FileWrapper) =
        doIfConnectedOrFail(FirmwareUpdateContinuation(firmwareFile, this))

    private suspend fun updateEmvXmlFile(xml: FileWrapper) =
        doIfConnectedOrFail(XmlFileUpdate(xml, this))

    /**
     * Works on a mutable copy, so removing the CVM limit item leaves the caller's configuration
     * unchanged.
     */
    private fun startConfiguration(readerConfiguration: ReaderConfiguration) {
        val configItems =
            readerConfiguration.items.toMutableMap()
        // TLVs left queued by a run that failed are dropped, so only this run's limits are sent.
        pendingEmvTlvs.clear()
        // Only the Cute gets the CVM limit as separate per-scheme TLVs; other models send it with
        // the rest of the tags.
        if (readerModel == ReaderModel.DspreadQposCute) {
            if (configItems.containsKey(ReaderConfiguration.Type.ContactlessCvmLimit)) {
                val contactlessCvmLimit: String = configItems.getContactlessCvmLimit()
                val contactlessCvmLimitWithExponentPlusOne: String = configItems.getContactlessCvmLimitWithExponentPlusOne()
                pendingEmvTlvs.addAll(
                    buildContactlessCvmTlvs(
                        contactlessCvmLimit, contactlessCvmLimitWithExponentPlusOne
                    )
                )
                // Removed so the bulk update below does not also carry the limit.
                configItems.remove(ReaderConfiguration.Type.ContactlessCvmLimit)
            }
        }
        val tags = configItems.asTags()
        // The reply arrives in onReturnUpdateEmvResult, which then drains pendingEmvTlvs one TLV
        // per success.
        qposService.updateEmvAPP(QPOSService.EMVDataOperation.update, tags)
    }

    /**
     * Builds one TLV string per QposContactlessCvmLimit entry, in declaration order, each made of
     * that entry's tlv prefix followed by a value.
     */
    private fun buildContactlessCvmTlvs(
        contactlessCvmLimit: String, contactlessCvmLimitWithExponentPlusOne: String
    ): List<String> {
        val tlvs = mutableListOf<String>()
        QposContactlessCvmLimit.values().forEach { limit ->
            val isMastercard = limit.name.equals("MASTERCARD")
            val limitTlv = limit.tlv
            val limitValueTlv = StringBuilder(limitTlv).run {
                when {
                    isMastercard -> append(contactlessCvmLimit)
                    else -> append(contactlessCvmLimitWithExponentPlusOne)
                }
            }.toString()
            tlvs.add(limitValueTlv)
        }
        return tlvs
    }

    /**
     * The comparison is strict, so a bootloader equal to the baseline does not count as newer.
     */
    private fun isNewerThanBaseline(version: QposBootloaderVersion): Boolean =
        version > BaselineBootloader.version()

    /**
     * Holds the single bootloader version used by both model checks.
     */
    private object BaselineBootloader {

        private val BASELINE_VERSION: QposBootloaderVersion = QposBootloaderVersion("4.0.0")

        fun version(): QposBootloaderVersion {
            return BASELINE_VERSION
        }
    }

    private fun processNextEmvTlv() {
        if (pendingEmvTlvs.isNotEmpty()) {
            // Taking from the front sends the TLVs in the order buildContactlessCvmTlvs produced
            // them.
            val updateEmvTlv = pendingEmvTlvs.removeAt(0)
            LOG_CONTEXT.run {
                start("")
                start(
                    "Reader configuration: Running updateEmvAPPByTlv", TlvLogBlock(
                        updateEmvTlv
                    )
                )
            }
            // Sends exactly one TLV per call, and its success reply triggers the next call.
            qposService.updateEmvAPPByTlv(
                QPOSService.EMVDataOperation.update, updateEmvTlv
            )
        }
    }

    /**
     * Example: a newer bootloader gives Cute whatever the serial; otherwise serial A27X9 gives
     * A27, which contains 27, so Mini; a null serial becomes empty and gives Bt.
     */
    private fun resolveReaderModel(infoData: DspreadInfoData): ReaderModel {
        val bootloader = QposBootloaderVersion(infoData.bootloaderVersion)
        return when {
            isNewerThanBaseline(bootloader) -> ReaderModel.DspreadQposCute
            else -> {
                val serial = serial ?: ""
                // A "27" within the first three serial characters marks a QPOS Mini
                when {
                    // Strictly more than three characters: a serial of exactly three, such as X27,
                    // is never checked and falls to Bt.
                    serial.length > 3 -> {
                        when {
                            serial.substring(0, 3).contains("27") -> ReaderModel.DspreadQposMini
                            else -> ReaderModel.DspreadQposBt
                        }
                    }
                    else -> ReaderModel.DspreadQposBt
                }
            }
        }
    }

    /**
     * Reads the whole file into memory before checking the interface.
     */
    private fun pushFirmware(file: FileWrapper) {
        val byteArrayFirmware = file.asByteArray()
        when (val connectionInterface = mConnectedDevice?.connectionInterface) {
            is ConnectionInterface.Bluetooth -> {
                 // The connected device's Bluetooth MAC is passed along with the firmware bytes.
                 qposService.updateFirmwareWithFile(byteArrayFirmware, connectionInterface.mac)
            }
            // Firmware updates are only supported over Bluetooth; a missing device is an error too
            else -> {
                mOperationHelper.emitEventErrorAndClean(
                    DspreadHardwareReader.DspreadEventOperation.UpdateFirmware,
                    ReaderError(ReaderErrorType.ConfigurationError, "Wrong connection interface")
                )
            }
        }
    }

    /**
     * Sets the PIN encryption format the configuration asks for, then writes its tags.
     */
    class SetConfigurationUpdate(
        private val readerConfiguration: ReaderConfiguration,
        private val reader: QposHardwareReaderNormal,
    ) : suspend () -> Unit {
        override suspend fun invoke() {
            // Only DUKPT sets a format; null skips the call.
            when (readerConfiguration.pinEncryptionAlgorithm) {
                PinEncryptionAlgorithm.DUKPT -> reader.qposService.setPinEncryptionFormat(QposMapKeys.PinEncryption.DUKPT_CODE)
                null -> Unit
            }
            // Runs after the format call, so the format is set before any tags go out.
            reader.startConfiguration(readerConfiguration)
        }
    }

    /**
     * The two files go to the reader as text, app first.
     */
    class BinFilesUpdate(
        private val appCapkPair: QposConfig.AppCapkPair,
        private val reader: QposHardwareReaderNormal,
    ) : suspend () -> Unit {
        /**
         * Kotlin's String(ByteArray) decodes each file as UTF-8 before it is sent.
         */
        override suspend fun invoke() {
            reader.qposService.updateEmvConfigurationWithBinFiles(
                String(appCapkPair.app.asByteArray()),
                String(appCapkPair.capk.asByteArray())
            )
        }
    }

    class XmlFileUpdate(
        private val xml: FileWrapper,
        private val reader: QposHardwareReaderNormal,
    ) : suspend () -> Unit {
        override suspend fun invoke() {
            // The XML is decoded as UTF-8 and sent as one string.
            reader.qposService.updateEmvConfigurationWithXmlFiles(String(xml.asByteArray()))
        }
    }

    /**
     * Wraps pushFirmware so doIfConnectedOrFail can run it as a suspend block.
     */
    class FirmwareUpdateContinuation(
        private val firmwareFile: FileWrapper,
        private val reader: QposHardwareReaderNormal,
    ) : suspend () -> Unit {
        override suspend fun invoke() {
            reader.pushFirmware(firmwareFile)
        }
    }

    /**
     * Stored in onFirmwareUpdateDone and invoked only when the update is being completed.
     */
    class FirmwareSuccessEmitter(private val reader: QposHardwareReaderNormal) : () -> Unit {
        override fun invoke() {
            reader.mOperationHelper.emitEventSuccessAndClean(
                DspreadHardwareReader.DspreadEventOperation.UpdateFirmware
            )
        }
    }

    /**
     * The result's string form goes into the error message.
     */
    class FirmwareFailureEmitter(
        private val reader: QposHardwareReaderNormal,
        private val result: DspreadFirmwareUpdateResult,
    ) : () -> Unit {
        override fun invoke() {
            reader.mOperationHelper.emitEventErrorAndClean(
                DspreadHardwareReader.DspreadEventOperation.UpdateFirmware,
                ReaderError(
                    ReaderErrorType.ConfigurationError,
                    "Firmware update failed: $result"
                )
            )
        }
    }

    /**
     * Intenta reconectar al dispositivo con backoff exponencial después de la actualización de firmware.
     * Si se agota el tiempo, informa un error de conexión.
     */
    class FirmwareReconnectCoroutine(
        private val reader: QposHardwareReaderNormal,
        private val callback: QposCallbackImpl,
        private val deviceScanResult: ScanData,
    ) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            reader.LOG_CONTEXT.start("Starting Backoff reconnection Strategy") {
                withChild {
                    log("StartDelay:    4 s")
                    log("Min Timeout:   180 secs")
                }
            }
            // The two arguments match the logged 4 s start delay and 180 s timeout.
            val backoff = ExponentialBackoff(4000L, 180000L)
            callback.backoff = backoff
            try {
                // This sets the flag inside every attempt, before connectToDevice, so
                // onConnected already sees it when the link comes back and takes the
                // firmware path.
                backoff.start {
                    // Marcamos que estamos esperando la reconexión por actualización de firmware
                    callback.firmwareUpdateInProgress = true
                    // Intentamos conectar al dispositivo usando la información guardada
                    reader.connectToDevice(deviceScanResult)
                }
            } catch (e: TimeoutException) {
                reader.LOG_CONTEXT.start("Firmware-Reconnection Timeout reached. Failing with ConnectionError")
                // On timeout the update is reported as a connection error, whatever result the
                // reader gave before.
                reader.mOperationHelper.emitEventErrorAndClean(
                    DspreadHardwareReader.DspreadEventOperation.UpdateFirmware,
                    ReaderError(
                        ReaderErrorType.ConnectionError,
                        "Reconnection after FW update failed"
                    )
                )
                // Clears the emitter, flag and backoff so that a late onConnected finds no stale
                // outcome.
                callback.resetState()
            }
        }
    }

    /**
     * Started from onDisconnected while UpdateFirmware is in course; it only polls and logs
     * progress.
     */
    class FirmwareUpdateCoroutine(private val reader: QposHardwareReaderNormal) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            reader.updateFirmwareState()
        }
    }

    /**
     * Logs only the file names, never the file contents.
     */
    class BinFilesLogBlock(private val appCapkPair: QposConfig.AppCapkPair) : (LogElement) -> Unit {
        override fun invoke(start: LogElement) {
            start.withLowerChild {
                log("App:", appCapkPair.app.name)
                log("Capk:", appCapkPair.capk.name)
            }
        }
    }

    class XmlLogBlock(private val emvXml: QposConfig.EmvXmlFile) : (LogElement) -> Unit {
        override fun invoke(start: LogElement) {
            start.withLowerChild { log("Xml:", emvXml.configFile.name) }
        }
    }

    class FirmwareLogBlock(private val firmwareFile: QposConfig.FirmwareFile) : (LogElement) -> Unit {
        override fun invoke(start: LogElement) {
            start.withLowerChild { log("Firmware:", firmwareFile.firmwareFile.name) }
        }
    }

    class FirmwareResultBlock(private val result: DspreadFirmwareUpdateResult) : (LogElement) -> Unit {
        override fun invoke(start: LogElement) {
            start.withLowerChild { log("information: $result") }
        }
    }

    class ModelInfoBlock(private val reader: QposHardwareReaderNormal) : (LogElement) -> Unit {
        override fun invoke(start: LogElement) {
            start.withLowerChild { log("Model : ${reader.readerModel}") }
        }
    }

    class SuccessBlock(private val success: Boolean) : (LogElement) -> Unit {
        override fun invoke(start: LogElement) {
            start.withLowerChild { log("Success: $success") }
        }
    }

    /**
     * PIN data goes through logSensitive, as it does in PinResultBlock.
     */
    class PinDataBlock(private val pinData: DspreadPinData) : (LogElement) -> Unit {
        override fun invoke(start: LogElement) {
            start.withLowerChild { logSensitive("Data:", pinData) }
        }
    }

    class PinResultBlock(private val pinData: DspreadPinData) : (LogElement) -> Unit {
        override fun invoke(start: LogElement) {
            start.withLowerChild { logSensitive("Data:", pinData) }
        }
    }

    /**
     * The swipe result is logged through logSensitive.
     */
    class SwipeResultBlock(private val swipe: ReadCardResult.Swipe) : (LogElement) -> Unit {
        override fun invoke(start: LogElement) {
            start.withLowerChild { logSensitive("SwipeResult:", swipe) }
        }
    }

    /**
     * Logs straight onto the given element rather than a lower child, because it is passed to
     * withChild.
     */
    class SwipeWithPinBlock(private val swipe: ReadCardResult.Swipe) : (LogElement) -> Unit {
        override fun invoke(child: LogElement) {
            child.logSensitive("SwipeResult:", swipe)
        }
    }

    /**
     * The three objects below supply fixed error texts for the withChild calls in SwipePinHandler.
     */
    object NullPinBlock : (LogElement) -> Unit {
        override fun invoke(child: LogElement) {
            child.log("Error: SwipeError - Pin Block is null or invalid")
        }
    }

    object MaskedPanBlock : (LogElement) -> Unit {
        override fun invoke(child: LogElement) {
            child.log("Error: SwipeError - MaskedPan is null")
        }
    }

    object NoSwipeBlock : (LogElement) -> Unit {
        override fun invoke(child: LogElement) {
            child.log("Error: SwipeError - No prvious data")
        }
    }

    /**
     * Adds a lower child holding a TlvLogEntry, which writes the TLV string.
     */
    class TlvLogBlock(private val tlv: String) : Function1<LogElement, Unit> {
        override fun invoke(start: LogElement) {
            logTlvBlock(start)
        }

        fun logTlvBlock(start: LogElement) {
            start.withLowerChild(TlvLogEntry(tlv))
        }
    }

    class TlvLogEntry(private val tlv: String) : Function1<LogElement, Unit> {
        override fun invoke(logElement: LogElement) {
            logTlv(logElement)
        }

        fun logTlv(logElement: LogElement) {
            logElement.log("TLV : $tlv")
        }
    }

    /**
     * Same two-step pattern as TlvLogBlock, with the swipe result sent through logSensitive.
     */
    class SwipeLogBlock(private val swipe: ReadCardResult.Swipe) : Function1<LogElement, Unit> {
        override fun invoke(start: LogElement) {
            logSwipeBlock(start)
        }

        fun logSwipeBlock(start: LogElement) {
            start.withLowerChild(SwipeLogEntry(swipe))
        }
    }

    class SwipeLogEntry(private val swipe: ReadCardResult.Swipe) : Function1<LogElement, Unit> {
        override fun invoke(logElement: LogElement) {
            logSwipeResult(logElement)
        }

        fun logSwipeResult(logElement: LogElement) {
            logElement.logSensitive("SwipeResult:", swipe)
        }
    }
}
