/*
 * Contactless-card step of a transaction: the state keeps the device, the ReaderInfo and the
 * ReaderTransactionRequest it was created with and passes them to the ReaderStateListener. A
 * card-wait result is dispatched by its type, the online reply comes back through
 * continueWithOnlineResult, and resetToIdle leaves the transaction; each returns the listener's
 * LiveData.
 */
package com.ixvaza.reader.reader.state

import androidx.lifecycle.LiveData
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.online.ReaderResponse
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.model.ReaderResult
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.model.card.TransactionCard
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.reader.ReaderStatus
import com.ixvaza.reader.reader.ReaderTransactionRequest

/**
 * State while a tapped card is processed: the card goes online, possibly after a PIN, and the
 * online result is sent back together with the card.
 */
internal class ReaderNfcProcessState(
    private val listener: ReaderStateListener,
    private val device: Device,
    private val readerInfo: ReaderInfo,
    private val transactionRequest: ReaderTransactionRequest
) : ReaderState {

    override val status: ReaderStatus
        get() = ReaderStatus.Connected.Processing.Card(device, readerInfo, CardReadMode.Nfc)

    /**
     * MustGoOnline is completed from the card and the request alone, while a PIN result also
     * passes the ReaderInfo; any other result goes to ReaderState's own handleWaitCardResult.
     */
    override fun handleWaitCardResult(readCardResult: ReadCardResult): LiveData<Operation<ReaderError, ReaderResult>> =
        when (readCardResult) {
            is ReadCardResult.Emv.Nfc.MustGoOnline ->
                listener.doCompleteWithMustGoOnline(readCardResult.card, transactionRequest)
            is ReadCardResult.Emv.Pin -> listener.doCompleteWithNfcPin(readerInfo, transactionRequest, readCardResult)
            else -> super.handleWaitCardResult(readCardResult)
        }

    /**
     * The card used is the one the caller passes with the online response, not one held by this
     * state.
     */
    override fun continueWithOnlineResult(
        onlineResultCard: TransactionCard,
        readerResponse: ReaderResponse
    ): LiveData<Operation<ReaderError, ReaderResult>> =
        listener.doSendOnlineResultToNfc(readerInfo, transactionRequest, readerResponse, onlineResultCard)

    override fun resetToIdle(): LiveData<Operation<ReaderError, Unit>> = listener.doResetToIdle(readerInfo)
}
