/*
 * Represents the reader while it waits for a card for one transaction request. Most calls are
 * refused with a ReaderBusy error wrapped in a LiveData whose value is already set, so observers
 * get the failure at once. Only nfcTryAgain and resetToIdle do work: they hand the stored reader
 * info, and for nfcTryAgain also the stored request, to the ReaderStateListener and return its
 * LiveData. Configuration and info updates are delegated to an InvalidOperationReaderState, and
 * status rebuilds a WaitingForCard value from the constructor arguments.
 */
package com.ixvaza.reader.reader.state

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.transaction.card.EmvApp
import com.ixvaza.cps.model.model.transaction.online.ReaderResponse
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.model.ReaderResult
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.model.card.TransactionCard
import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.ixvaza.reader.model.configuration.ReaderConfigurator
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.model.operation.ReaderErrorType
import com.ixvaza.reader.reader.ReaderStatus
import com.ixvaza.reader.reader.ReaderTransactionRequest

/**
 * The device, reader info and request are captured once as vals, so this instance always retries
 * with and reports the same request.
 */
internal class ReaderWaitingCardState(
    mListener: ReaderStateListener,
    device: Device,
    readerInfo: ReaderInfo,
    readerTransactionRequest: ReaderTransactionRequest
) : ReaderState {

    private val listener: ReaderStateListener = mListener
    private val device: Device = device
    private val readerInfo: ReaderInfo = readerInfo
    private val transactionRequest: ReaderTransactionRequest = readerTransactionRequest

    /**
     * Only configureWithConfigurator and updateInfo forward to this helper; the other refused
     * calls build their ReaderBusy error inline.
     */
    private val invalidOperationState = InvalidOperationReaderState()

    /**
     * The LiveData is created with its value already set, so an observer receives the ReaderBusy
     * error immediately and no reader call is made.
     */
    override fun disconnect(): LiveData<Operation<ReaderError, Unit>> {
        return MutableLiveData<Operation<ReaderError, Unit>>(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    override fun connect(): LiveData<Operation<ReaderError, Unit>> {
        return MutableLiveData<Operation<ReaderError, Unit>>(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    /**
     * The passed request is ignored; the one stored at construction stays in effect.
     */
    override fun startWaitingCard(transactionRequest: ReaderTransactionRequest): LiveData<Operation<ReaderError, ReaderResult>> {
        return MutableLiveData<Operation<ReaderError, ReaderResult>>(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    override fun prepareForProcessing(readerConfiguration: ReaderConfiguration): LiveData<Operation<ReaderError, Unit>> {
        return MutableLiveData<Operation<ReaderError, Unit>>(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    /**
     * The retry uses the request stored at construction rather than taking a new one, and the
     * listener's LiveData is returned unchanged, so every result comes from the listener.
     */
    override fun nfcTryAgain(): LiveData<Operation<ReaderError, ReaderResult>> {
        return listener.doNfcTryAgain(readerInfo, transactionRequest)
    }

    /**
     * The listener needs only the reader info to stop the card wait and reset to idle; the stored
     * request is not passed.
     */
    override fun resetToIdle(): LiveData<Operation<ReaderError, Unit>> {
        return listener.doStopWaitingForCardAndResetToIdle(readerInfo)
    }

    /**
     * Even the wait-card result is answered with ReaderBusy here; the ReadCardResult is never
     * examined.
     */
    override fun handleWaitCardResult(readCardResult: ReadCardResult): LiveData<Operation<ReaderError, ReaderResult>> {
        return MutableLiveData<Operation<ReaderError, ReaderResult>>(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    override fun selectEmvApp(
        emvApp: EmvApp
    ): LiveData<Operation<ReaderError, ReaderResult>> {
        return MutableLiveData<Operation<ReaderError, ReaderResult>>(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    override fun handleSelectEmvAppResult(result: ReadCardResult): LiveData<Operation<ReaderError, ReaderResult>> {
        return MutableLiveData<Operation<ReaderError, ReaderResult>>(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    override fun handleCardDecision(result: ReadCardResult): LiveData<Operation<ReaderError, ReaderResult>> {
        return MutableLiveData<Operation<ReaderError, ReaderResult>>(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    override fun handleStartEmvResult(result: ReadCardResult): LiveData<Operation<ReaderError, ReaderResult>> {
        return MutableLiveData<Operation<ReaderError, ReaderResult>>(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    override fun continueWithOnlineResult(
        onlineResultCard: TransactionCard,
        readerResponse: ReaderResponse
    ): LiveData<Operation<ReaderError, ReaderResult>> {
        return MutableLiveData<Operation<ReaderError, ReaderResult>>(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    /**
     * Unlike the busy replies above, these two calls return whatever InvalidOperationReaderState
     * produces for them.
     */
    override fun configureWithConfigurator(configurator: ReaderConfigurator): LiveData<Operation<ReaderError, Unit>> {
        return invalidOperationState.configureWithConfigurator(configurator)
    }

    override fun updateInfo(): LiveData<Operation<ReaderError, Unit>> {
        return invalidOperationState.updateInfo()
    }

    /**
     * This getter runs on every read, so each access yields a new WaitingForCard object built from
     * the same three stored values.
     */
    override val status: ReaderStatus
        get() = ReaderStatus.Connected.WaitingForCard(device, readerInfo, transactionRequest)

}
