/*
 * Wraps a card reader behind calls that each start work and report an Operation holding either a
 * ReaderError or the result. Several calls continue an earlier one. requestSwipePin takes a swipe
 * result from a read, and the continue methods feed the chosen app or the server's response back
 * into a running chip or contactless flow. configureWithConfigurator is the only member with a
 * body. It lets a configurator drive this reader and turns a bundle lookup failure into an error
 * value.
 */
package com.ixvaza.reader.hardware

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.model.model.transaction.card.EmvApp
import com.ixvaza.cps.model.model.transaction.online.ServerTlvResponse
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.configuration.model.exceptions.ConfigurationBundleFileNotFoundException
import com.ixvaza.reader.configuration.model.exceptions.ConfigurationBundleParseException
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.ixvaza.reader.model.configuration.ReaderConfigurator
import com.ixvaza.reader.model.device.ScanData
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.model.operation.ReaderErrorType
import com.ixvaza.reader.reader.ReaderTransactionRequest

/**
 * One card reader device. Every operation answers through a LiveData of its outcome.
 */
interface HardwareReader {
    fun connectToDevice(scanData: ScanData): LiveData<Operation<ReaderError, Unit>>
    fun getInfo(): LiveData<Operation<ReaderError, ReaderInfo>>
    fun prepareForProcessing(readerConfiguration: ReaderConfiguration): LiveData<Operation<ReaderError, Unit>>
    /**
     * Reads that may end in a card yield a ReadCardResult, while setup and stop calls yield Unit.
     */
    fun startReaderTransaction(request: ReaderTransactionRequest): LiveData<Operation<ReaderError, ReadCardResult>>
    fun startChipEmv(): LiveData<Operation<ReaderError, ReadCardResult>>
    fun continueEmvProcessWithApp(emvApp: EmvApp): LiveData<Operation<ReaderError, ReadCardResult>>
    fun continueChipProcessWithOnlineResult(data: ServerTlvResponse): LiveData<Operation<ReaderError, ReadCardResult>>
    /**
     * The contactless continuation yields only Unit, whereas the chip one yields a further
     * ReadCardResult.
     */
    fun continueNfcProcessWithOnlineResult(data: ServerTlvResponse): LiveData<Operation<ReaderError, Unit>>
    fun readNfcCardTerminated(): LiveData<Operation<ReaderError, ReadCardResult>>
    /**
     * Takes the Swipe result of an earlier read and answers with a new ReadCardResult.
     */
    fun requestSwipePin(swipeResult: ReadCardResult.Swipe): LiveData<Operation<ReaderError, ReadCardResult>>
    fun tryAgain(): LiveData<Operation<ReaderError, ReadCardResult>>
    fun stopEmv(): LiveData<Operation<ReaderError, Unit>>
    fun stopWaitingForCard(): LiveData<Operation<ReaderError, Unit>>
    fun disconnect(): LiveData<Operation<ReaderError, Unit>>

    /** A bundle lookup failure that escapes the configurator is the reader error ConfigurationInvalid. */
    fun configureWithConfigurator(
        configurator: ReaderConfigurator,
        info: ReaderInfo
    ): LiveData<Operation<ReaderError, Unit>> = try {
        // The configurator receives this reader and drives its calls. Only exceptions thrown while
        // configureOn builds its LiveData are caught here, not failures reported later through
        // that LiveData.
        configurator.configureOn(this, info)
    } catch (e: RuntimeException) {
        // Any other RuntimeException is rethrown unchanged, and checked exceptions are never
        // caught here.
        if (e !is ConfigurationBundleFileNotFoundException && e !is ConfigurationBundleParseException) throw e
        // The error sits in an already-set MutableLiveData, so an observer gets it at once, with
        // the exception's message as its text.
        MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.ConfigurationInvalid, e.message)))
    }
}
