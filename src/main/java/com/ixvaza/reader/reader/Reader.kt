package com.ixvaza.reader.reader

import androidx.lifecycle.LiveData
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.model.ReaderResult
import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.ixvaza.reader.model.configuration.ReaderConfigurator
import com.ixvaza.reader.model.operation.ReaderError

/**
 * A card reader as the payments layer drives it. Each operation is answered by the reader's
 * current state; one the state does not allow ends in an InvalidOperationForCurrentState error.
 */
interface Reader {
    val status: LiveData<ReaderStatus>
    val lastStatus: ReaderStatus
    val device: Device

    fun connect(): LiveData<Operation<ReaderError, Unit>>
    fun updateInfo(): LiveData<Operation<ReaderError, Unit>>
    fun configureWithConfigurator(configurator: ReaderConfigurator): LiveData<Operation<ReaderError, Unit>>
    fun prepareForProcessing(readerConfiguration: ReaderConfiguration): LiveData<Operation<ReaderError, Unit>>
    fun disconnect(): LiveData<Operation<ReaderError, Unit>>
    fun resetToIdle(): LiveData<Operation<ReaderError, Unit>>
    fun startWaitingCard(transactionRequest: ReaderTransactionRequest): LiveData<Operation<ReaderError, ReaderResult>>
    fun nfcTryAgain(): LiveData<Operation<ReaderError, ReaderResult>>
}
