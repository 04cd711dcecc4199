/*
 * Declares the callbacks a reader state uses to carry out the work behind each operation it
 * accepts, each returning LiveData of an Operation with a ReaderError or a result. States pass in
 * the reader info and transaction request they hold, so the implementation receives its context
 * with each call. For example, the swipe state sends a swipe read to doContinueWithSwipePin or
 * doCompleteWithMustGoOnline, and sends an online answer to the approved or declined completion.
 */
package com.ixvaza.reader.reader.state

import androidx.lifecycle.LiveData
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
import com.ixvaza.reader.reader.ReaderTransactionRequest

/**
 * Methods split by return type: connection, setup, stop and reset calls yield Unit, while
 * card-flow steps yield a ReaderResult that the state hands back to its caller.
 */
internal interface ReaderStateListener {

    /**
     * This is one of the few calls here without a ReaderInfo argument; the states pass the info
     * they hold to most of the others.
     */
    fun doConnect(): LiveData<Operation<ReaderError, Unit>>

    fun doUpdateInfo(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>>

    fun doConfigureWithConfigurator(
        configurator: ReaderConfigurator,
        readerInfo: ReaderInfo
    ): LiveData<Operation<ReaderError, Unit>>

    fun doPrepareForProcessing(
        readerInfo: ReaderInfo,
        readerConfiguration: ReaderConfiguration
    ): LiveData<Operation<ReaderError, Unit>>

    fun doDisconnect(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>>

    fun doStartWaitingCard(
        readerInfo: ReaderInfo,
        transactionRequest: ReaderTransactionRequest
    ): LiveData<Operation<ReaderError, ReaderResult>>

    fun doStopWaitingForCardAndResetToIdle(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>>

    fun doResetToIdle(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>>

    fun doStartEmv(
        readerInfo: ReaderInfo,
        transactionRequest: ReaderTransactionRequest
    ): LiveData<Operation<ReaderError, ReaderResult>>

    fun doStopEmvAndResetToIdle(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>>

    /**
     * Takes no ReaderInfo, only the card and the request; the swipe state calls it when the PIN
     * decider reports that no PIN is needed.
     */
    fun doCompleteWithMustGoOnline(
        card: TransactionCard,
        transactionRequest: ReaderTransactionRequest
    ): LiveData<Operation<ReaderError, ReaderResult>>

    fun doSelectEmvApp(
        readerInfo: ReaderInfo,
        transactionRequest: ReaderTransactionRequest,
        emvApp: EmvApp
    ): LiveData<Operation<ReaderError, ReaderResult>>

    fun doSendOnlineResultToChip(readerInfo: ReaderInfo, transactionRequest: ReaderTransactionRequest, readerResponse: ReaderResponse): LiveData<Operation<ReaderError, ReaderResult>>

    fun doSendOnlineResultToNfc(readerInfo: ReaderInfo, transactionRequest: ReaderTransactionRequest, readerResponse: ReaderResponse, transactionCard: TransactionCard): LiveData<Operation<ReaderError, ReaderResult>>

    fun doNfcTryAgain(readerInfo: ReaderInfo, transactionRequest: ReaderTransactionRequest): LiveData<Operation<ReaderError, ReaderResult>>

    /**
     * The declined completion needs only reader info, while the approved one also receives the
     * card; the swipe state picks between them by ReaderResponse.isApproved.
     */
    fun doCompleteWithCardDecisionDeclined(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, ReaderResult>>

    fun doCompleteWithCardDecisionApproved(readerInfo: ReaderInfo, card: TransactionCard): LiveData<Operation<ReaderError, ReaderResult>>

    /**
     * Accepts only magnetic cards; the swipe state calls it when the PIN decider asks for a PIN.
     */
    fun doContinueWithSwipePin(
        readerInfo: ReaderInfo,
        transactionRequest: ReaderTransactionRequest,
        card: TransactionCard.Magnetic
    ): LiveData<Operation<ReaderError, ReaderResult>>

    /**
     * The chip and NFC PIN completions share a signature, so only the choice of method, not the
     * arguments, tells them apart.
     */
    fun doCompleteWithChipPin(
        readerInfo: ReaderInfo,
        transactionRequest: ReaderTransactionRequest,
        pinResult: ReadCardResult.Emv.Pin
    ): LiveData<Operation<ReaderError, ReaderResult>>

    fun doCompleteWithNfcPin(
        readerInfo: ReaderInfo,
        transactionRequest: ReaderTransactionRequest,
        pinResult: ReadCardResult.Emv.Pin
    ): LiveData<Operation<ReaderError, ReaderResult>>

    fun doCompleteWithMustSelectEmvApp(availableApps: List<EmvApp>): LiveData<Operation<ReaderError, ReaderResult>>
}
