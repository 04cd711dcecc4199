/*
 * Wraps a QPOS hardware reader for a device that needs its firmware restored. It exposes only
 * connection, disconnection and the firmware and EMV configuration steps, all passed straight to
 * the wrapped reader. Every card-processing call gets an immediate error instead. Reader info is
 * served from the value given at construction rather than read from the device.
 */
package com.ixvaza.reader.qpos.hardware

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.model.model.transaction.card.EmvApp
import com.ixvaza.cps.model.model.transaction.online.ServerTlvResponse
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.ixvaza.reader.model.device.ScanData
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.model.operation.ReaderErrorType
import com.ixvaza.reader.qpos.configuration.QposConfig
import com.ixvaza.reader.reader.ReaderTransactionRequest
import kotlin.Unit

class QposFirmwareRestoreHardwareReader(
    private val readerInfo: ReaderInfo,
    private val hardwareReader: QposHardwareReader,
) : QposHardwareReader {
    /**
     * Builds a new LiveData that already holds a ReaderError of type Other on each call. An
     * observer therefore receives the failure as soon as it subscribes, and no call ever reaches
     * the device. The type parameter lets this one helper match each override's result type.
     */
    private fun <T> unsupportedOperation() =
        MutableLiveData<Operation<ReaderError, T>>(
            Operation.Error(ReaderError(ReaderErrorType.Other, "Operation not supported by this reader")),
        )

    /**
     * Configuration and connection calls delegate unchanged, so their results and errors come from
     * the wrapped reader.
     */
    override fun configureEmvWithBinFiles(appCapkPair: QposConfig.AppCapkPair): LiveData<Operation<ReaderError, Unit>> =
        hardwareReader.configureEmvWithBinFiles(appCapkPair)

    override fun configureEmvWithXmlFile(emvXml: QposConfig.EmvXmlFile): LiveData<Operation<ReaderError, Unit>> = hardwareReader.configureEmvWithXmlFile(emvXml)

    override fun configureFirmwareWithFile(firmwareFile: QposConfig.FirmwareFile): LiveData<Operation<ReaderError, Unit>> = hardwareReader.configureFirmwareWithFile(firmwareFile)

    override fun connectToDevice(scanData: ScanData): LiveData<Operation<ReaderError, Unit>> = hardwareReader.connectToDevice(scanData)

    /**
     * From here on, every transaction and EMV step is refused, so a caller cannot start or
     * continue a card read in this mode.
     */
    override fun continueChipProcessWithOnlineResult(data: ServerTlvResponse): LiveData<Operation<ReaderError, ReadCardResult>> = unsupportedOperation()

    override fun continueEmvProcessWithApp(emvApp: EmvApp): LiveData<Operation<ReaderError, ReadCardResult>> = unsupportedOperation()

    override fun continueNfcProcessWithOnlineResult(data: ServerTlvResponse): LiveData<Operation<ReaderError, Unit>> = unsupportedOperation()

    override fun disconnect(): LiveData<Operation<ReaderError, Unit>> = hardwareReader.disconnect()

    /**
     * Returns the stored readerInfo as an immediate Success without asking the device. This works
     * even before connectToDevice.
     */
    override fun getInfo(): LiveData<Operation<ReaderError, ReaderInfo>> = MutableLiveData<Operation<ReaderError, ReaderInfo>>(Operation.Success(readerInfo))

    override fun prepareForProcessing(readerConfiguration: ReaderConfiguration): LiveData<Operation<ReaderError, Unit>> = unsupportedOperation()

    override fun readNfcCardTerminated(): LiveData<Operation<ReaderError, ReadCardResult>> = unsupportedOperation()

    override fun requestSwipePin(swipeResult: ReadCardResult.Swipe): LiveData<Operation<ReaderError, ReadCardResult>> = unsupportedOperation()

    override fun startChipEmv(): LiveData<Operation<ReaderError, ReadCardResult>> = unsupportedOperation()

    override fun startReaderTransaction(request: ReaderTransactionRequest): LiveData<Operation<ReaderError, ReadCardResult>> = unsupportedOperation()

    override fun stopEmv(): LiveData<Operation<ReaderError, Unit>> = unsupportedOperation()

    override fun stopWaitingForCard(): LiveData<Operation<ReaderError, Unit>> = unsupportedOperation()

    override fun tryAgain(): LiveData<Operation<ReaderError, ReadCardResult>> = unsupportedOperation()
}
