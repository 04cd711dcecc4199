/*
 * Prepared-for-processing state: status reports PreparedForProcessing with the device and the
 * ReaderInfo held since construction, and each accepted call is forwarded to the
 * ReaderStateListener with that info, returning the listener's LiveData.
 */
package com.ixvaza.reader.reader.state

import androidx.lifecycle.LiveData
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.model.ReaderResult
import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.reader.ReaderStatus
import com.ixvaza.reader.reader.ReaderTransactionRequest

/**
 * Configured for a transaction: the card wait can start, or the reader can be prepared again,
 * reset or disconnected.
 */
internal class ReaderPreparedState(
    private val listener: ReaderStateListener,
    private val device: Device,
    private val readerInfo: ReaderInfo
) : ReaderState {
    override val status: ReaderStatus
        get() = ReaderStatus.Connected.PreparedForProcessing(device, readerInfo)

    /**
     * Preparing is accepted again here, so it can be sent with a different ReaderConfiguration
     * before the card wait starts.
     */
    override fun prepareForProcessing(readerConfiguration: ReaderConfiguration): LiveData<Operation<ReaderError, Unit>> =
        listener.doPrepareForProcessing(readerInfo, readerConfiguration)

    /**
     * The request is forwarded unchanged with the ReaderInfo; unlike the other calls, its LiveData
     * carries a ReaderResult, not Unit.
     */
    override fun startWaitingCard(transactionRequest: ReaderTransactionRequest): LiveData<Operation<ReaderError, ReaderResult>> =
        listener.doStartWaitingCard(readerInfo, transactionRequest)

    override fun disconnect(): LiveData<Operation<ReaderError, Unit>> = listener.doDisconnect(readerInfo)

    override fun resetToIdle(): LiveData<Operation<ReaderError, Unit>> = listener.doResetToIdle(readerInfo)
}
