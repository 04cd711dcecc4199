/*
 * Defines the contract for every reader state, where each operation returns LiveData of an
 * Operation carrying either a ReaderError or a result. The default bodies make every call fail
 * with InvalidOperationForCurrentState. A state class therefore overrides only the calls valid in
 * its phase and inherits rejection for the rest. An override can also fall back to a default
 * through super, as the swipe state does for non-swipe reads.
 */
package com.ixvaza.reader.reader.state

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.model.model.transaction.card.EmvApp
import com.ixvaza.cps.model.model.transaction.online.ReaderResponse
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
 * Implementations such as ReaderSwipeProcessState keep their context (reader info, transaction
 * request) as constructor fields, which is why most methods below take only the new input.
 */
internal interface ReaderState {

    /**
     * A snapshot of the reader for the current phase; the swipe state rebuilds it from its fields
     * on every read.
     */
    val status: ReaderStatus

    // Every operation is rejected by default; states override the ones they support.

    fun connect(): LiveData<Operation<ReaderError, Unit>> =
        MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))

    /**
     * Each default creates a new MutableLiveData with the error already set, so an observer
     * receives the failure as soon as it attaches, and nothing is sent to the reader.
     */
    fun updateInfo(): LiveData<Operation<ReaderError, Unit>> =
        MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))

    fun configureWithConfigurator(configurator: ReaderConfigurator): LiveData<Operation<ReaderError, Unit>> =
        MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))

    fun prepareForProcessing(
        readerConfiguration: ReaderConfiguration
    ): LiveData<Operation<ReaderError, Unit>> =
        MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))

    fun disconnect(): LiveData<Operation<ReaderError, Unit>> =
        MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))

    fun resetToIdle(): LiveData<Operation<ReaderError, Unit>> =
        MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))

    /**
     * From here on, operations yield a ReaderResult rather than Unit. Only this call takes a
     * transaction request. The handlers after it get none, so any state that accepts them must
     * already hold one, as the swipe state does through its constructor.
     */
    fun startWaitingCard(transactionRequest: ReaderTransactionRequest): LiveData<Operation<ReaderError, ReaderResult>> =
        MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))

    fun handleWaitCardResult(readCardResult: ReadCardResult): LiveData<Operation<ReaderError, ReaderResult>> =
        MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))

    fun handleStartEmvResult(result: ReadCardResult): LiveData<Operation<ReaderError, ReaderResult>> =
        MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))

    fun selectEmvApp(emvApp: EmvApp): LiveData<Operation<ReaderError, ReaderResult>> =
        MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))

    fun handleSelectEmvAppResult(result: ReadCardResult): LiveData<Operation<ReaderError, ReaderResult>> =
        MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))

    fun continueWithOnlineResult(onlineResultCard: TransactionCard, readerResponse: ReaderResponse): LiveData<Operation<ReaderError, ReaderResult>> =
        MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))

    fun nfcTryAgain(): LiveData<Operation<ReaderError, ReaderResult>> =
        MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))

    fun handleCardDecision(result: ReadCardResult): LiveData<Operation<ReaderError, ReaderResult>> =
        MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))
}
