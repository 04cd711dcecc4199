/*
 * Reader state for a swiped card. It sends the swipe read to SwipePinDecider, whose callback picks
 * either the listener's swipe-PIN path or its must-go-online path, and later turns the online
 * answer into an approved or declined completion. The device, reader info and request given at
 * construction feed both the status and the listener calls. Except for resetToIdle and these two
 * handlers, every call goes to an InvalidOperationReaderState.
 */
package com.ixvaza.reader.reader.state

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.card.EmvApp
import com.ixvaza.cps.model.model.transaction.online.ReaderResponse
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.viewModel.replicate
import com.ixvaza.reader.model.ReaderResult
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.model.card.TransactionCard
import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.ixvaza.reader.model.configuration.ReaderConfigurator
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.reader.ReaderStatus
import com.ixvaza.reader.reader.ReaderTransactionRequest
import com.ixvaza.reader.reader.SwipePinDecider

internal class ReaderSwipeProcessState(
    private val listener: ReaderStateListener,
    private val device: Device,
    private val readerInfo: ReaderInfo,
    private val transactionRequest: ReaderTransactionRequest,
    private val swipePinDecider: SwipePinDecider
) : ReaderState {

    /**
     * A separate instance, built without arguments, that receives the rejected calls instead of
     * the interface defaults.
     */
    private val invalidOperationState = InvalidOperationReaderState()

    /**
     * Rebuilt from the constructor values on every read, always with CardReadMode.Swipe.
     */
    override val status: ReaderStatus
        get() = ReaderStatus.Connected.Processing.Card(device, readerInfo, CardReadMode.Swipe)

    override fun configureWithConfigurator(configurator: ReaderConfigurator): LiveData<Operation<ReaderError, Unit>> =
        invalidOperationState.configureWithConfigurator(configurator)

    override fun connect(): LiveData<Operation<ReaderError, Unit>> =
        invalidOperationState.connect()

    override fun disconnect(): LiveData<Operation<ReaderError, Unit>> =
        invalidOperationState.disconnect()

    /**
     * The only setup or teardown call accepted here. It passes the held reader info, so the swipe
     * flow can be abandoned at any point while in this state.
     */
    override fun resetToIdle(): LiveData<Operation<ReaderError, Unit>> =
        listener.doResetToIdle(readerInfo)

    override fun startWaitingCard(transactionRequest: ReaderTransactionRequest): LiveData<Operation<ReaderError, ReaderResult>> =
        invalidOperationState.startWaitingCard(transactionRequest)

    override fun handleWaitCardResult(
        readCardResult: ReadCardResult
    ): LiveData<Operation<ReaderError, ReaderResult>> =
        if (readCardResult is ReadCardResult.Swipe) {
            // A mediator is returned at once because the decider answers through a callback that
            // can run after this method has returned.
            val result: MediatorLiveData<Operation<ReaderError, ReaderResult>> = MediatorLiveData()
            // postValue delivers later on the main thread, so observers first see Loading while
            // the decision is pending.
            result.postValue(Operation.Loading())
            // The decider tells whether the swiped card needs a PIN before going online.
            swipePinDecider.decide(readCardResult.card) { mustRequestPin ->
                val resultState: LiveData<Operation<ReaderError, ReaderResult>> = if (mustRequestPin) {
                    // The read is smart-cast to ReadCardResult.Swipe, so its card fits the
                    // magnetic-only parameter of doContinueWithSwipePin.
                    listener.doContinueWithSwipePin(readerInfo, transactionRequest, readCardResult.card)
                } else {
                    listener.doCompleteWithMustGoOnline(readCardResult.card, transactionRequest)
                }
                // The chosen listener LiveData is passed to replicate on the same mediator the
                // caller already holds, linking the decided path to the returned result.
                result.replicate(resultState)
            }
            result
        } else {
            // Any non-swipe read falls back to the interface default, an
            // InvalidOperationForCurrentState error.
            super.handleWaitCardResult(readCardResult)
        }

    override fun handleStartEmvResult(result: ReadCardResult): LiveData<Operation<ReaderError, ReaderResult>> =
        invalidOperationState.handleStartEmvResult(result)

    override fun selectEmvApp(emvApp: EmvApp): LiveData<Operation<ReaderError, ReaderResult>> =
        invalidOperationState.selectEmvApp(emvApp)

    override fun handleSelectEmvAppResult(result: ReadCardResult): LiveData<Operation<ReaderError, ReaderResult>> =
        invalidOperationState.handleSelectEmvAppResult(result)

    override fun continueWithOnlineResult(
        onlineResultCard: TransactionCard,
        readerResponse: ReaderResponse
    ): LiveData<Operation<ReaderError, ReaderResult>> =
        if (readerResponse.isApproved) {
            // Approval uses the card passed in with the online result, not the one swiped earlier;
            // no other ReaderResponse field is read here.
            listener.doCompleteWithCardDecisionApproved(readerInfo, onlineResultCard)
        } else {
            // Any response that is not approved ends as a decline, carrying only the reader info.
            listener.doCompleteWithCardDecisionDeclined(readerInfo)
        }

    override fun handleCardDecision(result: ReadCardResult): LiveData<Operation<ReaderError, ReaderResult>> =
        invalidOperationState.handleCardDecision(result)

    override fun nfcTryAgain(): LiveData<Operation<ReaderError, ReaderResult>> =
        invalidOperationState.nfcTryAgain()

    override fun updateInfo(): LiveData<Operation<ReaderError, Unit>> =
        invalidOperationState.updateInfo()

    override fun prepareForProcessing(readerConfiguration: ReaderConfiguration): LiveData<Operation<ReaderError, Unit>> =
        invalidOperationState.prepareForProcessing(readerConfiguration)
}
