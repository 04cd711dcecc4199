/*
 * Implements the reader as a state machine. Public Reader calls are forwarded to the current
 * ReaderState, and the state calls back into the do* methods here. Those methods run
 * HardwareReader operations as LiveData chains and replace the state as the steps finish. setState
 * is the single place that changes state, logs the change and posts the status. PIN steps swap in
 * a PIN state for a while and restore the saved process state afterwards.
 */
package com.ixvaza.reader.reader

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogLevel
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.card.EmvApp
import com.ixvaza.cps.model.model.transaction.online.ReaderResponse
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.general.versionmanager.VersionManagerOnlyLastValid
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.doWhenCompleted
import com.ixvaza.cps.utils.operations.doWhenError
import com.ixvaza.cps.utils.operations.doWhenSuccess
import com.ixvaza.cps.utils.operations.mapValueWhenSuccess
import com.ixvaza.cps.utils.operations.switchMapWhenSuccess
import com.ixvaza.reader.hardware.HardwareReader
import com.ixvaza.reader.model.ReaderResult
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.model.card.TransactionCard
import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.ixvaza.reader.model.configuration.ReaderConfigurator
import com.ixvaza.reader.model.device.ScanData
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.model.operation.ReaderErrorType
import com.ixvaza.reader.reader.state.InvalidOperationReaderState
import com.ixvaza.reader.reader.state.ReaderChipProcessState
import com.ixvaza.reader.reader.state.ReaderConnectingState
import com.ixvaza.reader.reader.state.ReaderIdleState
import com.ixvaza.reader.reader.state.ReaderNfcProcessState
import com.ixvaza.reader.reader.state.ReaderNotConnectedState
import com.ixvaza.reader.reader.state.ReaderPinState
import com.ixvaza.reader.reader.state.ReaderPreparedState
import com.ixvaza.reader.reader.state.ReaderState
import com.ixvaza.reader.reader.state.ReaderStateListener
import com.ixvaza.reader.reader.state.ReaderSwipeProcessState
import com.ixvaza.reader.reader.state.ReaderUpdatingState
import com.ixvaza.reader.reader.state.ReaderWaitingCardState

/**
 * A reader over one HardwareReader. Every Reader call goes to the current ReaderState, which
 * either refuses it or hands it back here as a do* action; the actions drive the hardware and
 * move to the next state. The current state's status is published on status.
 *
 * Each ReaderResult gets a new version, so only the latest result can still be acted on.
 */
internal class MposReader(
    private val scanData: ScanData,
    private val hardwareReader: HardwareReader,
    private val swipePinDecider: SwipePinDecider,
    logContextFactory: LogContextFactory
) : Reader, ReaderStateListener {

    /**
     * Each state change calls start on this context with the new status.
     */
    private val logContext = logContextFactory.getLogContext(
        "MposReader",
        LogLevel.Info,
        "--------------------------------------------------"
    )
    /**
     * Shared by every result built here: MustGoOnline, MustSelectEmvApp, and both card decisions.
     */
    private val versionManager = VersionManagerOnlyLastValid()
    /**
     * Starts as NotConnected to match the initial state, so observers get a value before any call.
     */
    private val mutableStatus = MutableLiveData<ReaderStatus>(ReaderStatus.NotConnected)
    /**
     * Only setState reassigns this after construction.
     */
    private var state: ReaderState = ReaderNotConnectedState(this)

    override val status: LiveData<ReaderStatus>
        get() = mutableStatus

    /**
     * Read from the state itself rather than from status.
     */
    override val lastStatus: ReaderStatus
        get() = state.status

    override val device: Device
        get() = scanData.device

    /**
     * postValue hands the status to the main thread later, so status can trail state, and several
     * quick changes may reach observers only as the last one.
     */
    private fun setState(newState: ReaderState) {
        state = newState
        logContext.start("State: ${newState.status}")
        mutableStatus.postValue(newState.status)
    }

    /**
     * Idle carries the reader info, so each do* method passes along the info it was given, or the
     * fresh info after getInfo.
     */
    private fun idle(readerInfo: ReaderInfo) = ReaderIdleState(this, device, readerInfo)

    /**
     * The value is already set, so an observer receives the success as soon as it observes.
     */
    private fun <T> success(value: T): LiveData<Operation<ReaderError, T>> = MutableLiveData(Operation.Success(value))

    /**
     * A failed card read leaves the reader idle.
     */
    private fun <T> LiveData<Operation<ReaderError, T>>.idleOnError(readerInfo: ReaderInfo) =
        doWhenError { setState(idle(readerInfo)) }

    // Reader: every call is answered by the current state

    override fun connect() = state.connect()

    override fun updateInfo() = state.updateInfo()

    override fun configureWithConfigurator(configurator: ReaderConfigurator) =
        state.configureWithConfigurator(configurator)

    override fun prepareForProcessing(readerConfiguration: ReaderConfiguration) =
        state.prepareForProcessing(readerConfiguration)

    override fun disconnect() = state.disconnect()

    override fun resetToIdle() = state.resetToIdle()

    override fun startWaitingCard(transactionRequest: ReaderTransactionRequest) =
        state.startWaitingCard(transactionRequest)

    override fun nfcTryAgain() = state.nfcTryAgain()

    // ReaderStateListener

    /**
     * Connected means connected and with its info read; either failing leaves it not connected.
     */
    override fun doConnect(): LiveData<Operation<ReaderError, Unit>> {
        // Connecting is set before the hardware call, so observers see it while the connection
        // runs.
        setState(ReaderConnectingState(device))
        // getInfo runs only after connecting succeeds, and the info it reads becomes part of the
        // idle state.
        return hardwareReader.connectToDevice(scanData)
            .switchMapWhenSuccess { hardwareReader.getInfo() }
            .doWhenError { setState(ReaderNotConnectedState(this)) }
            .mapValueWhenSuccess { readerInfo -> setState(idle(readerInfo)) }
    }

    /**
     * The info passed in is not used; the freshly read info replaces it. On failure nothing
     * changes the state here, so the reader keeps its current state.
     */
    override fun doUpdateInfo(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>> =
        hardwareReader.getInfo().mapValueWhenSuccess { newInfo -> setState(idle(newInfo)) }

    override fun doConfigureWithConfigurator(
        configurator: ReaderConfigurator,
        readerInfo: ReaderInfo
    ): LiveData<Operation<ReaderError, Unit>> {
        // Updating is set first so observers see which configurator runs. The reader returns to
        // idle with the same info once configuring completes, whether it succeeded or failed.
        setState(ReaderUpdatingState(device, readerInfo, configurator))
        return hardwareReader.configureWithConfigurator(configurator, readerInfo)
            .doWhenCompleted { setState(idle(readerInfo)) }
    }

    override fun doPrepareForProcessing(
        readerInfo: ReaderInfo,
        readerConfiguration: ReaderConfiguration
    ): LiveData<Operation<ReaderError, Unit>> =
        hardwareReader.prepareForProcessing(readerConfiguration).doWhenCompleted {
            // Only success makes the reader prepared; any other outcome leaves it idle, with the
            // reader info unchanged.
            setState(if (it is Operation.Success) ReaderPreparedState(this, device, readerInfo) else idle(readerInfo))
        }

    /**
     * The state changes only on success; a failed disconnect keeps the current state.
     */
    override fun doDisconnect(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>> =
        hardwareReader.disconnect().doWhenSuccess { setState(ReaderNotConnectedState(this)) }

    override fun doStartWaitingCard(
        readerInfo: ReaderInfo,
        transactionRequest: ReaderTransactionRequest
    ): LiveData<Operation<ReaderError, ReaderResult>> {
        // Waiting is set before the hardware wait starts, and it carries the request so that later
        // steps and retries can use it.
        setState(ReaderWaitingCardState(this, device, readerInfo, transactionRequest))
        return handleReadCard(readerInfo, transactionRequest, hardwareReader.startReaderTransaction(transactionRequest))
    }

    /**
     * A retry shares the first wait's result handling and request; only the hardware call differs.
     */
    override fun doNfcTryAgain(
        readerInfo: ReaderInfo,
        transactionRequest: ReaderTransactionRequest
    ): LiveData<Operation<ReaderError, ReaderResult>> =
        handleReadCard(readerInfo, transactionRequest, hardwareReader.tryAgain())

    /**
     * The card read decides the processing state, which then takes the result. After NfcTryAgain
     * the reader keeps waiting for the card, so nfcTryAgain can retry; any other error leaves it
     * idle.
     */
    private fun handleReadCard(
        readerInfo: ReaderInfo,
        transactionRequest: ReaderTransactionRequest,
        readCard: LiveData<Operation<ReaderError, ReadCardResult>>
    ): LiveData<Operation<ReaderError, ReaderResult>> =
        readCard.switchMapWhenSuccess { result ->
            setState(
                when (result.mode) {
                    // Only the swipe state gets the swipe PIN decider.
                    CardReadMode.Swipe ->
                        ReaderSwipeProcessState(this, device, readerInfo, transactionRequest, swipePinDecider)
                    CardReadMode.Chip -> ReaderChipProcessState(this, device, readerInfo, transactionRequest)
                    CardReadMode.Nfc -> ReaderNfcProcessState(this, device, readerInfo, transactionRequest)
                }
            )
            // state was just replaced above, so the new process state handles the result.
            // doWhenError wraps the whole switchMap output, so errors from that state's own chain
            // also reach the handler below.
            state.handleWaitCardResult(result)
        }.doWhenError { error ->
            setState(
                if (error.type == ReaderErrorType.NfcTryAgain) {
                    ReaderWaitingCardState(this, device, readerInfo, transactionRequest)
                } else {
                    idle(readerInfo)
                }
            )
        }

    /**
     * Idle follows once stopping the wait completes, whatever its outcome.
     */
    override fun doStopWaitingForCardAndResetToIdle(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>> =
        hardwareReader.stopWaitingForCard().doWhenCompleted { setState(idle(readerInfo)) }

    override fun doResetToIdle(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>> {
        // No hardware call: the state changes at once and a success event is returned.
        setState(idle(readerInfo))
        return MutableLiveData(Operation.Success.Event())
    }

    /**
     * The EMV start result goes to whichever state is current when it arrives.
     */
    override fun doStartEmv(
        readerInfo: ReaderInfo,
        transactionRequest: ReaderTransactionRequest
    ): LiveData<Operation<ReaderError, ReaderResult>> =
        hardwareReader.startChipEmv().switchMapWhenSuccess { state.handleStartEmvResult(it) }

    /**
     * Idle follows once stopping EMV completes, whether it succeeded or not.
     */
    override fun doStopEmvAndResetToIdle(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>> =
        hardwareReader.stopEmv().doWhenCompleted { setState(idle(readerInfo)) }

    /**
     * The online result goes to the state current when it arrives, with this card.
     */
    override fun doCompleteWithMustGoOnline(
        card: TransactionCard,
        transactionRequest: ReaderTransactionRequest
    ): LiveData<Operation<ReaderError, ReaderResult>> =
        success(ReaderResult.MustGoOnline(versionManager.newVersion(), card) { readerResponse ->
            state.continueWithOnlineResult(card, readerResponse)
        })

    /**
     * The chosen app continues the EMV process. Its outcome goes back to the current state, and
     * any error in the chain sets the reader idle.
     */
    override fun doSelectEmvApp(
        readerInfo: ReaderInfo,
        transactionRequest: ReaderTransactionRequest,
        emvApp: EmvApp
    ): LiveData<Operation<ReaderError, ReaderResult>> =
        hardwareReader.continueEmvProcessWithApp(emvApp)
            .switchMapWhenSuccess { state.handleSelectEmvAppResult(it) }
            .idleOnError(readerInfo)

    /**
     * The chip's answer to the online response is the card decision, which the current state turns
     * into Approved or Declined.
     */
    override fun doSendOnlineResultToChip(
        readerInfo: ReaderInfo,
        transactionRequest: ReaderTransactionRequest,
        readerResponse: ReaderResponse
    ): LiveData<Operation<ReaderError, ReaderResult>> =
        hardwareReader.continueChipProcessWithOnlineResult(readerResponse.serverResponse)
            .switchMapWhenSuccess { state.handleCardDecision(it) }
            .idleOnError(readerInfo)

    /**
     * The reader answers an NFC online result only with success or an error; success approves
     * the card that went online.
     */
    override fun doSendOnlineResultToNfc(
        readerInfo: ReaderInfo,
        transactionRequest: ReaderTransactionRequest,
        readerResponse: ReaderResponse,
        transactionCard: TransactionCard
    ): LiveData<Operation<ReaderError, ReaderResult>> =
        hardwareReader.continueNfcProcessWithOnlineResult(readerResponse.serverResponse)
            .switchMapWhenSuccess { doCompleteWithCardDecisionApproved(readerInfo, transactionCard) }
            .idleOnError(readerInfo)

    /**
     * Declined and Approved both set the reader idle before returning, and each result gets a
     * fresh version.
     */
    override fun doCompleteWithCardDecisionDeclined(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, ReaderResult>> {
        setState(idle(readerInfo))
        return success(ReaderResult.CardDecision.Declined(versionManager.newVersion()))
    }

    override fun doCompleteWithCardDecisionApproved(
        readerInfo: ReaderInfo,
        card: TransactionCard
    ): LiveData<Operation<ReaderError, ReaderResult>> {
        setState(idle(readerInfo))
        return success(ReaderResult.CardDecision.Approved(versionManager.newVersion(), card))
    }

    /**
     * The reader shows PIN entry while it reads the PIN; the card with its PIN then goes online
     * from the swipe state.
     */
    override fun doContinueWithSwipePin(
        readerInfo: ReaderInfo,
        transactionRequest: ReaderTransactionRequest,
        card: TransactionCard.Magnetic
    ): LiveData<Operation<ReaderError, ReaderResult>> {
        // Saved before the PIN state replaces it, so the swipe state can be restored when the PIN
        // arrives.
        val swipeState = state
        setState(ReaderPinState(this, device, readerInfo, CardReadMode.Swipe))
        return hardwareReader.requestSwipePin(ReadCardResult.Swipe(card)).switchMapWhenSuccess { result ->
            setState(swipeState)
            // Any result other than a swipe goes to a state that accepts nothing, so it ends in an
            // error, which idleOnError then turns into idle.
            if (result is ReadCardResult.Swipe) {
                doCompleteWithMustGoOnline(result.card, transactionRequest)
            } else {
                InvalidOperationReaderState().handleWaitCardResult(result)
            }
        }.idleOnError(readerInfo)
    }

    override fun doCompleteWithChipPin(
        readerInfo: ReaderInfo,
        transactionRequest: ReaderTransactionRequest,
        pinResult: ReadCardResult.Emv.Pin
    ): LiveData<Operation<ReaderError, ReaderResult>> {
        // The chip state is restored before the PIN outcome is handled. The outcome goes to that
        // saved state directly rather than through state.
        val chipState = state
        setState(ReaderPinState(this, device, readerInfo, pinResult.mode))
        return pinResult.proceed().switchMapWhenSuccess { result ->
            setState(chipState)
            // For the chip state, this handles it like an EMV start result, so another PIN, app
            // selection or going online can follow.
            chipState.handleStartEmvResult(result)
        }.idleOnError(readerInfo)
    }

    override fun doCompleteWithNfcPin(
        readerInfo: ReaderInfo,
        transactionRequest: ReaderTransactionRequest,
        pinResult: ReadCardResult.Emv.Pin
    ): LiveData<Operation<ReaderError, ReaderResult>> {
        val nfcState = state
        setState(ReaderPinState(this, device, readerInfo, pinResult.mode))
        return pinResult.proceed().switchMapWhenSuccess { result ->
            setState(nfcState)
            // The NFC state receives the PIN outcome as a card-wait result.
            nfcState.handleWaitCardResult(result)
        }.idleOnError(readerInfo)
    }

    /**
     * The chosen app goes to the state current when it is chosen.
     */
    override fun doCompleteWithMustSelectEmvApp(availableApps: List<EmvApp>): LiveData<Operation<ReaderError, ReaderResult>> =
        success(ReaderResult.MustSelectEmvApp(versionManager.newVersion(), availableApps) { emvApp ->
            state.selectEmvApp(emvApp)
        })

    /**
     * Uses lastStatus, so it shows the state even before the posted status arrives.
     */
    override fun toString(): String = "MposReader(device=${device.name}, status=$lastStatus)"
}
