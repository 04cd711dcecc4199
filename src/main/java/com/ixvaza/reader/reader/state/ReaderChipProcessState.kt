/*
 * Handles the chip branch of a card read by turning each ReadCardResult into a call back on
 * ReaderStateListener, which runs the hardware step and may replace the state. Each handler
 * accepts only the result kinds it expects and passes anything else to the ReaderState default.
 * One private helper maps the three EMV outcomes for both EMV start and app selection.
 */
package com.ixvaza.reader.reader.state

import androidx.lifecycle.LiveData
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.card.EmvApp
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
 * State while an inserted chip card runs its EMV process: insertion starts EMV, the EMV steps
 * lead to app selection, PIN or going online, and the online result to the card's decision.
 */
internal class ReaderChipProcessState(
    private val listener: ReaderStateListener,
    private val device: Device,
    private val readerInfo: ReaderInfo,
    private val transactionRequest: ReaderTransactionRequest
) : ReaderState {

    override val status: ReaderStatus
        get() = ReaderStatus.Connected.Processing.Card(device, readerInfo, CardReadMode.Chip)

    /**
     * Only an inserted chip result starts EMV; any other result gets the ReaderState default.
     */
    override fun handleWaitCardResult(readCardResult: ReadCardResult): LiveData<Operation<ReaderError, ReaderResult>> =
        if (readCardResult is ReadCardResult.Emv.Chip.Inserted) {
            listener.doStartEmv(readerInfo, transactionRequest)
        } else {
            super.handleWaitCardResult(readCardResult)
        }

    /**
     * EMV start and app selection can end the same ways, so both use handleEmvResult and fall back
     * to the default when it returns null.
     */
    override fun handleStartEmvResult(result: ReadCardResult): LiveData<Operation<ReaderError, ReaderResult>> =
        handleEmvResult(result) ?: super.handleStartEmvResult(result)

    /**
     * Reached from the MustSelectEmvApp callback that MposReader builds, when this state is
     * current at the time of the choice.
     */
    override fun selectEmvApp(emvApp: EmvApp): LiveData<Operation<ReaderError, ReaderResult>> =
        listener.doSelectEmvApp(readerInfo, transactionRequest, emvApp)

    override fun handleSelectEmvAppResult(result: ReadCardResult): LiveData<Operation<ReaderError, ReaderResult>> =
        handleEmvResult(result) ?: super.handleSelectEmvAppResult(result)

    /**
     * The card itself decides after the online response, so the card passed in is not used.
     */
    override fun continueWithOnlineResult(
        onlineResultCard: TransactionCard,
        readerResponse: ReaderResponse
    ): LiveData<Operation<ReaderError, ReaderResult>> =
        listener.doSendOnlineResultToChip(readerInfo, transactionRequest, readerResponse)

    /**
     * Approved passes on the card the chip returned, while Declined carries no card. Both end with
     * the listener setting the reader idle.
     */
    override fun handleCardDecision(result: ReadCardResult): LiveData<Operation<ReaderError, ReaderResult>> =
        when (result) {
            is ReadCardResult.Emv.Chip.OnlineResult.Approved ->
                listener.doCompleteWithCardDecisionApproved(readerInfo, result.card)
            is ReadCardResult.Emv.Chip.OnlineResult.Declined ->
                listener.doCompleteWithCardDecisionDeclined(readerInfo)
            else -> super.handleCardDecision(result)
        }

    /**
     * Resetting here first stops EMV on the hardware; the reader goes idle once that stop
     * completes, whether it succeeded or not.
     */
    override fun resetToIdle(): LiveData<Operation<ReaderError, Unit>> =
        listener.doStopEmvAndResetToIdle(readerInfo)

    /**
     * The EMV steps answered by the reader; null for any other result.
     */
    private fun handleEmvResult(result: ReadCardResult): LiveData<Operation<ReaderError, ReaderResult>>? =
        when (result) {
            is ReadCardResult.Emv.Chip.MustSelectEmvApp -> listener.doCompleteWithMustSelectEmvApp(result.apps)
            is ReadCardResult.Emv.Chip.MustGoOnline -> listener.doCompleteWithMustGoOnline(result.card, transactionRequest)
            is ReadCardResult.Emv.Pin -> listener.doCompleteWithChipPin(readerInfo, transactionRequest, result)
            else -> null
        }
}
