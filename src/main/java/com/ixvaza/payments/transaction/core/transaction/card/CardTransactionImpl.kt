/*
 * Drives one card payment as a chain of LiveData pipelines: require a device, get a reader,
 * connect, prepare for processing, require a read mode, wait for a card, confirm, process online,
 * then disconnect. At each stage the success branch of one step's Operation builds the next step
 * object, and the error branch becomes a CardTransactionState. Most errors become RecoverableError
 * states whose retry lambda posts a new step into an earlier source, so the chain restarts from
 * that stage. Shared mutable state is aborted, canAbort and a version manager: every stage
 * refreshes canAbort, and every guarded switchMap checks aborted. abort() marks the transaction
 * aborted and fires an AbortStep against the current reader. The init block seeds the first step,
 * so it must stay after the field initializers it depends on.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.logger.context.LogContext
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogLevel
import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.services.core.TokenHolder
import com.ixvaza.cps.utils.function.OneTimeFunction0
import com.ixvaza.cps.utils.general.versionmanager.Version
import com.ixvaza.cps.utils.general.versionmanager.VersionManagerOnlyLastValid
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.operationError
import com.ixvaza.cps.utils.operations.operationSuccess
import com.ixvaza.cps.utils.viewModel.NonUiEventsSubscriber
import com.ixvaza.cps.utils.viewModel.TriggeredEvent
import com.ixvaza.cps.utils.viewModel.addSources
import com.ixvaza.cps.utils.viewModel.map
import com.ixvaza.cps.utils.viewModel.switchMap
import com.ixvaza.payments.transaction.core.processor.TransactionProcessor
import com.ixvaza.payments.transaction.core.processor.TransactionProcessorFactory
import com.ixvaza.payments.transaction.core.processor.gateway.GatewayTransactionData
import com.ixvaza.payments.transaction.core.processor.gateway.converter.TransactionProcessorApprovalConverter
import com.ixvaza.payments.transaction.core.transaction.card.step.TransactionStep
import com.ixvaza.payments.transaction.core.transaction.card.step.abort.AbortStep
import com.ixvaza.payments.transaction.core.transaction.card.step.confirmCard.ConfirmationError
import com.ixvaza.payments.transaction.core.transaction.card.step.confirmCard.ConfirmationStep
import com.ixvaza.payments.transaction.core.transaction.card.step.connectReader.ConnectReaderStep
import com.ixvaza.payments.transaction.core.transaction.card.step.disconnectReader.DisconnectReaderStep
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.GetReaderStep
import com.ixvaza.payments.transaction.core.transaction.card.step.onlineProcess.OnlineProcessCompletedSuccessfully
import com.ixvaza.payments.transaction.core.transaction.card.step.onlineProcess.OnlineProcessError
import com.ixvaza.payments.transaction.core.transaction.card.step.onlineProcess.OnlineProcessStep
import com.ixvaza.payments.transaction.core.transaction.card.step.prepareForProcess.PrepareForProcessingError
import com.ixvaza.payments.transaction.core.transaction.card.step.prepareForProcess.PrepareForProcessingStep
import com.ixvaza.payments.transaction.core.transaction.card.step.requireDevice.RequireDeviceStep
import com.ixvaza.payments.transaction.core.transaction.card.step.requireReadMode.RequireReadModeStep
import com.ixvaza.payments.transaction.core.transaction.card.step.requireReadMode.RequireReadModeStepError
import com.ixvaza.payments.transaction.core.transaction.card.step.waitCard.NfcTryAgainStep
import com.ixvaza.payments.transaction.core.transaction.card.step.waitCard.StartCardWaitingResult
import com.ixvaza.payments.transaction.core.transaction.card.step.waitCard.StartWaitingCardStep
import com.ixvaza.payments.transaction.core.transaction.card.step.waitCard.StartWaitingCardStepError
import com.ixvaza.payments.transaction.model.TransactionData
import com.ixvaza.payments.transaction.model.exception.CannotAbortException
import com.ixvaza.payments.transaction.model.gateway.GwPaymentPlan
import com.ixvaza.payments.transaction.model.transaction.TransactionTotal
import com.ixvaza.payments.transaction.model.transaction.card.CardTransactionConfirmation
import com.ixvaza.payments.transaction.model.transaction.card.CardTransactionError
import com.ixvaza.payments.transaction.transaction.card.CardTransaction
import com.ixvaza.payments.transaction.transaction.card.CardTransactionState
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.model.operation.ReaderErrorType
import com.ixvaza.reader.reader.ReaderStatus
import com.ixvaza.reader.service.ReaderServiceError
import com.ixvaza.reader.service.ReadersService
import java.math.BigDecimal

/**
 * T is the processor's result type and C the confirmation subtype; both reach this class only
 * through unchecked casts in onlineProcessStep, so nothing here verifies them at runtime because
 * generics are erased.
 */
internal class CardTransactionImpl<T : Any, C : CardTransactionConfirmation>(
    override val transactionData: TransactionData,
    internal val readersService: ReadersService,
    private val transactionProcessorFactory: TransactionProcessorFactory,
    private val transactionProcessorApprovalConverter: TransactionProcessorApprovalConverter<T, C>,
    private val tokenHolder: TokenHolder,
    private val logContextFactory: LogContextFactory,
) : CardTransaction {

    /**
     * Written only by abort(); read directly by each guarded switchMap and indirectly through
     * isAbortedProvider by steps and error states.
     */
    private var aborted = false
    /**
     * Overwritten with step.canAbort() each time a stage starts, set false by abort() and by final
     * states, and set true again in postOnlineProcessError; abort() throws when it is false.
     */
    private var canAbort = true
    /**
     * A lambda rather than a copied Boolean, so steps and RecoverableError states built earlier
     * still read the current aborted flag later.
     */
    private val isAbortedProvider = { aborted }
    private val logContext: LogContext =
        logContextFactory.getLogContext("CardTransactionImpl", LogLevel.Info, "--------------------------")

    /**
     * Each step and each retry lambda receives a Version from createVersion();
     * invalidateVersions() is called from the state subscriber once a final state arrives.
     */
    private val versionManager = VersionManagerOnlyLastValid()

    private fun invalidateVersions() = versionManager.invalidateAll()

    private fun createVersion(): Version = versionManager.newVersion()

    /**
     * Used to observe transactionStateSource from inside this class, so abort and version rules
     * follow the emitted state without a UI observer.
     */
    private val nonUiEventsSubscriber = NonUiEventsSubscriber()

    /**
     * Entry point of the whole chain: init sets the first RequireDeviceStep, and device,
     * connection, configuration and read-mode connection errors post a fresh RequireDeviceStep
     * here, which rebuilds every later stage.
     */
    private val requireDeviceStepSource = MutableLiveData<RequireDeviceStep>()
    /**
     * When aborted, an empty MutableLiveData is returned; it never emits, so no later stage of the
     * chain fires. The same guard is repeated in each switchMap below.
     */
    private val configurableDevice = requireDeviceStepSource.switchMap { step ->
        logContext.start("mRequireDeviceStep emitted") { withLowerChild { step.toString() } }
        if (aborted) {
            logContext.log("TRANSACTION IS ABORTED, Emitting empty MutableLiveData!!!")
            MutableLiveData()
        } else {
            canAbort = step.canAbort()
            step.require()
        }
    }

    /**
     * Each configured device becomes a new GetReaderStep; the step is also forwarded into
     * transactionStepSource.
     */
    private val getReaderStep = configurableDevice.map { device ->
        logContext.start("mDevice emitted") { withLowerChild { device.toString() } }
        GetReaderStep(
            readersService,
            device.device,
            device.configuration
        )
    }

    /**
     * The Operation returned by getReader() is split below: success feeds configurableReader, and
     * error reaches transactionStateSource as an InvalidDevice recoverable error.
     */
    private val getReaderOperation = getReaderStep.switchMap { aGetReaderStep ->
        logContext.start("mGetReaderStep emitted") { withLowerChild { aGetReaderStep.toString() } }
        if (aborted) {
            logContext.log("TRANSACTION IS ABORTED, Emitting empty MutableLiveData!!!")
            MutableLiveData()
        } else {
            canAbort = aGetReaderStep.canAbort()
            aGetReaderStep.getReader()
        }
    }

    /**
     * Only successful results pass; the error branch of the same operation is read separately in
     * transactionStateSource.
     */
    private val configurableReader = getReaderOperation.operationSuccess()

    /**
     * The plain reader is what abortEvent aborts against and what readerStatusSource observes.
     */
    private val readerReader = configurableReader.map { it.toReader() }
    private val connectReaderStep = configurableReader.map { aConfigurableReader ->
        logContext.start("mReader emitted") { withLowerChild { aConfigurableReader.toString() } }
        ConnectReaderStep(
            aConfigurableReader
        )
    }

    /**
     * connect() yields the ConfigurableReader used by every later stage; its error branch becomes
     * a ConnectionFailed recoverable error.
     */
    private val connectReaderOperation = connectReaderStep.switchMap { step ->
        logContext.start("mConnectToReaderStep emitted") { withLowerChild { step.toString() } }
        if (aborted) {
            logContext.log("TRANSACTION IS ABORTED, Emitting empty MutableLiveData!!!")
            MutableLiveData()
        } else {
            logContext.log("Changing ReaderState to Connecting")
            canAbort = step.canAbort()
            step.connect()
        }
    }

    /**
     * A MediatorLiveData instead of a map, so recovery lambdas can postValue a
     * PrepareForProcessingStep with an existing reader and re-enter the chain here without
     * reconnecting. Rejected confirmations, online errors, most card-wait errors and unknown
     * preparation errors all retry from this point.
     */
    private val prepareForProcessingStepSource = MediatorLiveData<PrepareForProcessingStep>().also {
        it.addSource(connectReaderOperation.operationSuccess()) { reader -> it.postConnectSuccess(reader) }
    }

    /**
     * Success feeds requireReadModeStepSource; configuration and connection errors restart from
     * the device stage, and any other error retries this stage.
     */
    private val prepareForProcessingOperation = prepareForProcessingStepSource.switchMap { step ->
        logContext.start("mPrepareForProcessingStep emitted") { withLowerChild { step.toString() } }
        if (aborted) {
            logContext.log("TRANSACTION IS ABORTED, Emitting empty MutableLiveData!!!")
            MutableLiveData()
        } else {
            canAbort = step.canAbort()
            step.prepareForProcessing()
        }
    }

    /**
     * Also a MediatorLiveData so the ReadModesNotSupported retry can post a new
     * RequireReadModeStep with the same reader.
     */
    private val requireReadModeStepSource = MediatorLiveData<RequireReadModeStep>().also {
        it.addSource(prepareForProcessingOperation.operationSuccess()) { reader -> it.postPrepareSuccess(reader) }
    }

    /**
     * The result carries the reader, reader info and read config that StartWaitingCardStep needs.
     */
    private val requireReadModeOperation = requireReadModeStepSource.switchMap { step ->
        logContext.start("mRequireReadModeStep emitted") { withLowerChild { step.toString() } }
        if (aborted) {
            logContext.log("TRANSACTION IS ABORTED, Emitting empty MutableLiveData!!!")
            MutableLiveData()
        } else {
            canAbort = step.canAbort()
            step.require()
        }
    }

    /**
     * A new Version is taken on each emission, so a repeated read-mode success yields a waiting
     * step with a fresh version.
     */
    private val startWaitingCardStep = requireReadModeOperation.operationSuccess().map {
        logContext.start("mRequireReadModeOperation.success emitted") { withLowerChild { it.toString() } }
        StartWaitingCardStep(
            isAbortedProvider,
            createVersion(),
            it.configurableReader,
            it.readerInfo,
            it.readConfig,
            transactionData,
            logContextFactory
        )
    }

    /**
     * Fed only by the NfcTryAgain recovery lambda in postStartWaitingCardError.
     */
    private val nfcTryAgainStepSource =
        MutableLiveData<NfcTryAgainStep>()
    /**
     * Both the first card wait and an NFC retry are turned into an Operation LiveData through
     * startStep and set here; switchMap { it } below then observes whichever of the two was set
     * last, so both paths share one success and error branch.
     */
    private val startWaitingCardSource =
        MediatorLiveData<LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>>>().also {
            it.addSource(startWaitingCardStep) { step -> it.postStartWaitingCard(step) }
            it.addSource(nfcTryAgainStepSource) { step -> it.postNfcTryAgain(step) }
        }
    private val startWaitingCardOperation =
        startWaitingCardSource.switchMap { it }

    /**
     * The InvalidParameter recovery posts a cloned ConfirmationStep here, repeating confirmation
     * without reading the card again.
     */
    private val confirmationStepSource = MediatorLiveData<ConfirmationStep>().also {
        it.addSource(startWaitingCardOperation.operationSuccess()) { result -> it.postWaitingCardSuccess(result) }
    }

    /**
     * confirm() produces the card confirmation used to build the online processing step.
     */
    private val confirmationOperation = confirmationStepSource.switchMap { step ->
        logContext.start("mConfirmCardStep emitted") { withLowerChild { step.toString() } }
        if (aborted) {
            logContext.log("TRANSACTION IS ABORTED, Emitting empty MutableLiveData!!!")
            MutableLiveData()
        } else {
            canAbort = step.canAbort()
            step.confirm()
        }
    }

    /**
     * Builds the gateway payload from the confirmation and totals, asks the factory for a
     * processor with the confirmation's time zone, and wraps both with the reader data in an
     * OnlineProcessStep.
     */
    private val onlineProcessStep = confirmationOperation.operationSuccess().map { aCardConfirmation ->
        logContext.start("mConfirmationOperation.success emitted") { withLowerChild { aCardConfirmation.toString() } }
        // This local shadows the transactionData property; only the gateway form is used inside
        // this lambda.
        val transactionData = aCardConfirmation.confirmation.toGatewayTransactionData(aCardConfirmation.transactionTotal)
        @Suppress("UNCHECKED_CAST")
        val processor =
            transactionProcessorFactory.create(transactionData, aCardConfirmation.confirmation.timeZone) as TransactionProcessor<T>
        OnlineProcessStep(
            processor,
            aCardConfirmation.configurableReader,
            aCardConfirmation.readerResult,
            aCardConfirmation.readerInfo,
            aCardConfirmation.confirmation as C,
            logContextFactory
        )
    }

    /**
     * The app token from the confirmation is stored in tokenHolder before process() is called.
     */
    private val onlineProcessOperation = onlineProcessStep.switchMap { onlineProcessStep ->
        logContext.start("mOnlineProcessStep emitted") { withLowerChild { onlineProcessStep.toString() } }
        if (aborted) {
            logContext.log("TRANSACTION IS ABORTED, Emitting empty MutableLiveData!!!")
            MutableLiveData()
        } else {
            canAbort = onlineProcessStep.canAbort()
            tokenHolder.setAppToken(onlineProcessStep.confirmation.authToken.token)
            onlineProcessStep.process()
        }
    }
    /**
     * A successful online result and its reader are wrapped in a DisconnectReaderStep;
     * disconnect() emits the completed result that postOnlineProcessSuccess turns into the final
     * state.
     */
    private val disconnectReaderStep = onlineProcessOperation.operationSuccess().map {
        logContext.start("mOnlineProcessOperation.success emitted") { withLowerChild { it.toString() } }
        DisconnectReaderStep(it, it.reader)
    }

    /**
     * The approval state is only produced after this disconnect emits, not directly from the
     * online step's success.
     */
    private val onlineProcessCompleted = disconnectReaderStep.switchMap {
        logContext.start("mDisconnectAfterSuccessReaderStep emitted")
        if (aborted) {
            logContext.log("TRANSACTION IS ABORTED, Emitting empty MutableLiveData!!!")
            MutableLiveData()
        } else {
            canAbort = it.canAbort()
            it.disconnect()
        }
    }

    /**
     * Merges the steps of the chain into one stream. Its value only has to be non-null for
     * abortEvent; the AbortStep itself is built from the reader alone.
     */
    private val transactionStepSource = MediatorLiveData<TransactionStep>().also {
        it.addSource(confirmationStepSource) { step -> it.forwardStep(step) }
        it.addSource(getReaderStep) { step -> it.forwardStep(step) }
        it.addSource(onlineProcessStep) { step -> it.forwardStep(step) }
        it.addSource(requireDeviceStepSource) { step -> it.forwardStep(step) }
        it.addSource(connectReaderStep) { step -> it.forwardStep(step) }
        it.addSource(prepareForProcessingStepSource) { step -> it.forwardStep(step) }
        it.addSource(requireReadModeStepSource) { step -> it.forwardStep(step) }
        it.addSource(startWaitingCardStep) { step -> it.forwardStep(step) }
        it.addSource(disconnectReaderStep) { step -> it.forwardStep(step) }
    }

    /**
     * The predicate admits a pair only when both a step and a reader have been seen; the handler
     * builds the AbortStep from the reader, and abort() triggers the event through call().
     */
    private val abortEvent =
        TriggeredEvent<AbortStep>().also { event ->
            event.withSources(
                transactionStepSource,
                readerReader,
                { step, reader -> step != null && reader != null }
            ) { step, reader -> event.value = AbortStep(reader) }
        }
    /**
     * Success of the abort operation becomes NonRecoverableError(Aborted) in
     * transactionStateSource.
     */
    private val abortOperation = abortEvent.switchMap { it.abort() }

    /**
     * Single public state stream: it forwards states exposed by the step objects, maps each
     * operation's error branch to a recoverable error, and adds the approval result and the abort
     * result.
     */
    private val transactionStateSource = MediatorLiveData<CardTransactionState>().also {
        it.addSource(requireDeviceStepSource.switchMap { step -> step.transactionState }) { state -> it.forwardState(state) }
        it.addSource(getReaderOperation.operationError()) { error -> it.postReaderServiceError(error) }
        it.addSource(connectReaderOperation.operationError()) { error -> it.postReaderError(error) }
        it.addSource(prepareForProcessingOperation.operationError()) { error -> it.postPrepareForProcessingError(error) }
        it.addSource(requireReadModeStepSource.switchMap { step -> step.transactionState }) { state -> it.forwardState(state) }
        it.addSource(confirmationStepSource.switchMap { step -> step.transactionState }) { state -> it.forwardState(state) }
        it.addSource(startWaitingCardStep.switchMap { step -> step.transactionState }) { state -> it.forwardState(state) }
        it.addSource(requireReadModeOperation.operationError()) { error -> it.postRequireReadModeError(error) }
        it.addSource(confirmationOperation.operationError()) { error -> it.postConfirmationError(error) }
        it.addSource(startWaitingCardOperation.operationError()) { error -> it.postStartWaitingCardError(error) }
        it.addSource(onlineProcessOperation.operationError()) { error -> it.postOnlineProcessError(error) }
        it.addSource(onlineProcessCompleted) { completed -> it.postOnlineProcessSuccess(completed) }
        it.addSource(abortOperation.operationSuccess()) { unit -> it.postAborted(unit) }
        // A final state ends the transaction: it can no longer be aborted and pending retries are invalidated
        nonUiEventsSubscriber.subscribe(it) { state ->
            if (state is CardTransactionState.NonRecoverableError || state is CardTransactionState.TransactionApproved) {
                canAbort = false
                invalidateVersions()
            }
        }
    }

    /**
     * Follows the status LiveData of whichever reader was emitted last.
     */
    private val readerStatusSource = readerReader.switchMap { it.status }

    /**
     * Combines the live reader status with a constant NotConnected source; which value is
     * forwarded is left to ReaderStatusPairPredicate and ReaderStatusForwarder.
     */
    private val readerStatusLive = MediatorLiveData<ReaderStatus>().also { mediator ->
        mediator.addSources(
            readerStatusSource,
            MutableLiveData(ReaderStatus.NotConnected),
            ReaderStatusPairPredicate,
            ReaderStatusForwarder(mediator)
        )
    }

    /**
     * Common guard for the two ways of starting a card wait, the first attempt and an NFC retry:
     * it logs the step, returns an empty LiveData when aborted, and otherwise records canAbort
     * before running the operation.
     */
    private fun startStep(
        step: TransactionStep,
        operation: () -> LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>>
    ): LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>> =
        step.let { step1 ->
            logContext.start("${step1::class.java.name} emitted") { withLowerChild { step1.toString() } }
            if (aborted) {
                logContext.log("TRANSACTION IS ABORTED, Emitting empty MutableLiveData!!!")
                MutableLiveData()
            } else {
                logContext.log("Changing ReaderState to Connected.WaitingForCard")
                canAbort = step1.canAbort()
                operation()
            }
        }

    /**
     * Sale applies updatedAmount to the net total and adds the payment plan built from
     * installments and paymentPlan. Refund and Cancel keep the total unchanged and add
     * parentRefNumber instead. For example, a net of 10.00 with an updatedAmount of 12.50 sends a
     * Sale with a net of 12.50 in the same currency.
     */
    private fun CardTransactionConfirmation.toGatewayTransactionData(transactionTotal: TransactionTotal) = when (this) {
        is CardTransactionConfirmation.Sale -> {
            val totalWithUpdatedAmount = this.updatedAmount?.let { transactionTotal.withUpdatedAmount(it) } ?: transactionTotal
            GatewayTransactionData.Sale(
                totalWithUpdatedAmount, merchant, establishment, ticketNumber, terminalId, refNumber, additionalCardData, isFallback, GwPaymentPlan(installments, paymentPlan),
                externalData,
                accountType,
                applicationKey
            )
        }

        is CardTransactionConfirmation.Refund -> GatewayTransactionData.Refund(
            transactionTotal, merchant, establishment, ticketNumber, terminalId, refNumber, additionalCardData, isFallback, parentRefNumber, externalData, accountType,
            applicationKey
        )

        is CardTransactionConfirmation.Cancel -> GatewayTransactionData.Cancel(
            transactionTotal, merchant, establishment, ticketNumber, terminalId, refNumber, additionalCardData, isFallback, parentRefNumber,
            externalData,
            accountType,
            applicationKey
        )
    }

    /**
     * Only net is replaced; copy keeps the other total fields, and the currency is taken from the
     * old net.
     */
    private fun TransactionTotal.withUpdatedAmount(newAmount: BigDecimal) = copy(
        net = BigDecimalMoney(newAmount, net.currency)
    )

    /**
     * A rejected confirmation retries from prepare-for-processing with the same reader. An invalid
     * parameter repeats only the confirmation with a cloned step. A second createVersion() call
     * inside each lambda gives the retried step its own version, separate from the version that
     * guards the retry itself.
     */
    private fun MediatorLiveData<in CardTransactionState>.postConfirmationError(error: ConfirmationError) {
        val state = when (error) {
            is ConfirmationError.Rejected -> CardTransactionState.RecoverableError(
                isAbortedProvider,
                CardTransactionError.TransactionRejected,
                OneTimeFunction0(createVersion()) { prepareForProcessingStepSource.postValue(PrepareForProcessingStep(error.configurableReader)) },
                logContextFactory
            )

            is ConfirmationError.InvalidParameter -> CardTransactionState.RecoverableError(
                isAbortedProvider,
                CardTransactionError.InvalidParameter(error.message),
                OneTimeFunction0(createVersion()) { confirmationStepSource.postValue(error.cloneConfirmationStep(createVersion())) },
                logContextFactory
            )
        }
        // Assigning value is the synchronous LiveData setter, so this must run on the main thread;
        // MediatorLiveData source callbacks run there.
        value = state
    }

    /**
     * The converter combines the processor result, card, confirmation and original transaction
     * data into the state that is emitted; no other approval path exists in this class.
     */
    private fun MediatorLiveData<in CardTransactionState>.postOnlineProcessSuccess(it: OnlineProcessCompletedSuccessfully<T, C>) {
        value = transactionProcessorApprovalConverter.convertToTransactionResult(
            it.transactionResult,
            it.transactionCard,
            it.confirmation,
            transactionData
        )
    }

    /**
     * Configuration and connection failures restart from the device stage; any other reader error
     * type retries preparation with the same reader as InternalError.
     */
    private fun MediatorLiveData<in CardTransactionState>.postPrepareForProcessingError(error: PrepareForProcessingError) {
        val state = when (error.readerError.type) {
            // A reader error without a message is reported as InvalidParameter with an empty
            // message instead of null.
            ReaderErrorType.ConfigurationInvalid -> CardTransactionState.RecoverableError(
                isAbortedProvider,
                CardTransactionError.InvalidParameter(error.readerError.message ?: ""),
                OneTimeFunction0(createVersion()) {
                    requireDeviceStepSource.postValue(
                        RequireDeviceStep(isAbortedProvider, createVersion(), logContextFactory)
                    )
                },
                logContextFactory
            )

            ReaderErrorType.ConfigurationError -> CardTransactionState.RecoverableError(
                isAbortedProvider,
                CardTransactionError.ConfigurationError,
                OneTimeFunction0(createVersion()) {
                    requireDeviceStepSource.postValue(
                        RequireDeviceStep(isAbortedProvider, createVersion(), logContextFactory)
                    )
                },
                logContextFactory
            )

            ReaderErrorType.ConnectionError -> CardTransactionState.RecoverableError(
                isAbortedProvider,
                CardTransactionError.ConnectionFailed,
                OneTimeFunction0(createVersion()) {
                    requireDeviceStepSource.postValue(
                        RequireDeviceStep(isAbortedProvider, createVersion(), logContextFactory)
                    )
                },
                logContextFactory
            )

            else -> CardTransactionState.RecoverableError(
                isAbortedProvider,
                CardTransactionError.InternalError,
                OneTimeFunction0(createVersion()) { prepareForProcessingStepSource.postValue(PrepareForProcessingStep(error.configurableReader)) },
                logContextFactory
            )
        }
        value = state
    }

    /**
     * Runs the NFC retry through the same guard as the first wait, so an aborted transaction also
     * stops the retry.
     */
    private fun MediatorLiveData<in LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>>>.postNfcTryAgain(
        step: NfcTryAgainStep
    ) {
        value = startStep(
            step
        ) {
            step.tryAgain()
        }
    }

    /**
     * Sets the first card-wait Operation; postNfcTryAgain later replaces it in the same mediator.
     */
    private fun MediatorLiveData<in LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>>>.postStartWaitingCard(
        step: StartWaitingCardStep
    ) {
        value = startStep(step) { step.startWaitingCard() }
    }

    /**
     * The reader error is not inspected; every connection error yields ConnectionFailed with a
     * retry from the device stage.
     */
    private fun MediatorLiveData<in CardTransactionState>.postReaderError(error: ReaderError) {
        value = let { s ->
            CardTransactionState.RecoverableError(
                isAbortedProvider,
                CardTransactionError.ConnectionFailed, OneTimeFunction0(createVersion()) {
                    requireDeviceStepSource.postValue(
                        RequireDeviceStep(isAbortedProvider, createVersion(), logContextFactory)
                    )
                },
                logContextFactory
            )
        }
    }

    /**
     * Reader service errors are not inspected either; every one yields InvalidDevice with a retry
     * from the device stage.
     */
    private fun MediatorLiveData<in CardTransactionState>.postReaderServiceError(error: ReaderServiceError) {
        value = CardTransactionState.RecoverableError(
            isAbortedProvider,
            CardTransactionError.InvalidDevice,
            OneTimeFunction0(createVersion()) {
                requireDeviceStepSource.postValue(
                    RequireDeviceStep(isAbortedProvider, createVersion(), logContextFactory)
                )
            },
            logContextFactory
        )
    }

    /**
     * One overload per step type so each typed source can call forwardStep; every overload only
     * sets the mediator value.
     */
    private fun MediatorLiveData<in TransactionStep>.forwardStep(step: ConfirmationStep) {
        value = step
    }

    private fun MediatorLiveData<in TransactionStep>.forwardStep(step: ConnectReaderStep) {
        value = step
    }

    private fun MediatorLiveData<in TransactionStep>.forwardStep(step: DisconnectReaderStep<*>) {
        value = step
    }

    private fun MediatorLiveData<in TransactionStep>.forwardStep(step: GetReaderStep) {
        value = step
    }

    private fun MediatorLiveData<in TransactionStep>.forwardStep(step: OnlineProcessStep<*, *>) {
        value = step
    }

    private fun MediatorLiveData<in TransactionStep>.forwardStep(step: PrepareForProcessingStep) {
        value = step
    }

    private fun MediatorLiveData<in TransactionStep>.forwardStep(step: RequireDeviceStep) {
        value = step
    }

    private fun MediatorLiveData<in TransactionStep>.forwardStep(step: RequireReadModeStep) {
        value = step
    }

    private fun MediatorLiveData<in TransactionStep>.forwardStep(step: StartWaitingCardStep) {
        value = step
    }

    /**
     * Overload resolution by static type selects this general overload or one of the specific ones
     * below; all of them set the value unchanged.
     */
    private fun MediatorLiveData<in CardTransactionState>.forwardState(value: CardTransactionState) {
        this.value = value
    }

    private fun MediatorLiveData<in CardTransactionState>.forwardState(it: CardTransactionState.ConfirmTransaction) {
        value = it
    }

    private fun MediatorLiveData<in CardTransactionState>.forwardState(it: CardTransactionState.DeviceRequired) {
        value = it
    }

    private fun MediatorLiveData<in CardTransactionState>.forwardState(it: CardTransactionState.ReadConfigRequired) {
        value = it
    }

    /**
     * The Unit from the abort operation is ignored; because Aborted is a NonRecoverableError, the
     * state subscriber then clears canAbort and invalidates versions.
     */
    private fun MediatorLiveData<in CardTransactionState>.postAborted(unit: Unit) {
        value = CardTransactionState.NonRecoverableError(CardTransactionError.Aborted)
    }

    /**
     * Fires on each successful connect and creates the first PrepareForProcessingStep for that
     * reader.
     */
    private fun MediatorLiveData<in PrepareForProcessingStep>.postConnectSuccess(configurableReader: ConfigurableReader) {
        logContext.start("mConnectToReaderOperation.success emitted") {
            withLowerChild { configurableReader.toString() }.withChild { configurableReader.toString() }
        }
        value = PrepareForProcessingStep(configurableReader)
    }

    /**
     * Each prepared reader gets a new read-mode step with a fresh version and the shared abort
     * provider.
     */
    private fun MediatorLiveData<in RequireReadModeStep>.postPrepareSuccess(configurableReader: ConfigurableReader) {
        logContext.start("mPrepareForProcessingOperation.success emitted") {
            withLowerChild { configurableReader.toString() }
        }
        value = RequireReadModeStep(isAbortedProvider, createVersion(), configurableReader, logContextFactory)
    }

    /**
     * The totals come from the read config and the transaction type from transactionData; the step
     * is both emitted and returned, so it also reaches transactionStepSource.
     */
    private fun MediatorLiveData<in ConfirmationStep>.postWaitingCardSuccess(a: StartCardWaitingResult) {
        logContext.start("mWaitingCardOperation.success emitted") {
            withLowerChild { a.toString() }.withChild { StartCardWaitingResult::class.java.simpleName }
        }
        ConfirmationStep(
            isAbortedProvider,
            createVersion(),
            a.configurableReader,
            a.readerResult,
            a.readerInfo,
            a.readConfig.transactionTotals,
            transactionData.type,
            logContextFactory
        ).also {
            value = it
        }
    }

    /**
     * Sets canAbort back to true, whatever the online step set, so abort() is accepted while this
     * error is shown.
     */
    private fun MediatorLiveData<in CardTransactionState>.postOnlineProcessError(error: OnlineProcessError) {
        canAbort = true
        // Each processor reason maps to the reason of the same name; an online decline keeps both
        // its code and its processorCode.
        val declined = when (error) {
            is OnlineProcessError.Other -> CardTransactionError.TransactionResult.Declined.Other(
                when (error.reason) {
                    OnlineProcessError.Other.Reason.InvalidData -> CardTransactionError.TransactionResult.Declined.Other.Reason.InvalidData
                    OnlineProcessError.Other.Reason.ServerError -> CardTransactionError.TransactionResult.Declined.Other.Reason.ServerError
                    OnlineProcessError.Other.Reason.OfflineDeclined -> CardTransactionError.TransactionResult.Declined.Other.Reason.OfflineDeclined
                    OnlineProcessError.Other.Reason.Unauthorized -> CardTransactionError.TransactionResult.Declined.Other.Reason.Unauthorized
                    OnlineProcessError.Other.Reason.UnableToGoOnline -> CardTransactionError.TransactionResult.Declined.Other.Reason.UnableToGoOnline
                },
                error.message
            )

            is OnlineProcessError.OnlineDeclined -> CardTransactionError.TransactionResult.Declined.Online(
                error.code,
                error.processorCode,
                error.message
            )
        }
        // Every online failure retries from prepare-for-processing with the same reader, so the
        // card is read again before the next attempt.
        value = CardTransactionState.RecoverableError(
            isAbortedProvider,
            declined,
            OneTimeFunction0(createVersion()) { prepareForProcessingStepSource.postValue(PrepareForProcessingStep(error.configurableReader)) },
            logContextFactory
        )
    }

    /**
     * After an abort the error is dropped without setting a value, so it cannot replace the
     * Aborted state.
     */
    private fun MediatorLiveData<in CardTransactionState>.postRequireReadModeError(error: RequireReadModeStepError) {
        if (aborted) {
            logContext.log("TRANSACTION IS ABORTED, ignore error: $error")
            return
        }

        // A connection error restarts from the device stage; any other type is reported as
        // ReadModesNotSupported and retries only the read-mode stage with the same reader.
        value = when (error.readerError.type) {
            ReaderErrorType.ConnectionError -> CardTransactionState.RecoverableError(
                isAbortedProvider,
                CardTransactionError.ConnectionFailed,
                OneTimeFunction0(createVersion()) {
                    requireDeviceStepSource.postValue(
                        RequireDeviceStep(isAbortedProvider, createVersion(), logContextFactory)
                    )
                },
                logContextFactory
            )

            else -> CardTransactionState.RecoverableError(
                isAbortedProvider,
                CardTransactionError.ReadModesNotSupported,
                OneTimeFunction0(createVersion()) {
                    requireReadModeStepSource.postValue(
                        RequireReadModeStep(
                            isAbortedProvider,
                            createVersion(),
                            error.configurableReader,
                            logContextFactory
                        )
                    )
                },
                logContextFactory
            )
        }
    }

    /**
     * After an abort the error is dropped without setting a value, as in postRequireReadModeError.
     */
    private fun MediatorLiveData<in CardTransactionState>.postStartWaitingCardError(error: StartWaitingCardStepError) {
        if (aborted) {
            logContext.log("TRANSACTION IS ABORTED, ignore error: $error")
            return
        }

        // NFC read can be retried: the recovery posts an NfcTryAgainStep with the same reader and read config.
        if (error.readerError.type == ReaderErrorType.NfcTryAgain) {
            this.value =
                CardTransactionState.RecoverableError(
                    isAbortedProvider,
                    CardTransactionError.TransactionResult.Declined.Other(
                        CardTransactionError.TransactionResult.Declined.Other.Reason.NfcTryAgain,
                        error.readerError.type.message
                    ),
                    OneTimeFunction0(createVersion()) {
                        nfcTryAgainStepSource.postValue(
                            NfcTryAgainStep(
                                createVersion(),
                                error.configurableReader,
                                error.readerInfo,
                                error.readConfig
                            )
                        )
                    },
                    logContextFactory
                )
            return
        }

        // Card-wait errors map to specific CardTransactionError values; NfcDenied is treated as
        // ReadError, and unlisted types become a decline with reason OfflineDeclined. Whatever the
        // type, the retry restarts from prepare-for-processing with the same reader.
        value =
            CardTransactionState.RecoverableError(
                isAbortedProvider,
                when (error.readerError.type) {
                    ReaderErrorType.FallbackRequired ->
                        CardTransactionError.TransactionResult.Declined.Other(
                            CardTransactionError.TransactionResult.Declined.Other.Reason.DoFallback,
                            error.readerError.message
                        )

                    ReaderErrorType.CardMustBeInserted -> CardTransactionError.CardInsertion.CardMustBeInserted
                    ReaderErrorType.ConnectionError -> CardTransactionError.ConnectionFailed
                    ReaderErrorType.ReadError -> CardTransactionError.ReadError
                    ReaderErrorType.NfcDenied -> CardTransactionError.ReadError
                    ReaderErrorType.Timeout -> CardTransactionError.TransactionTimeout
                    ReaderErrorType.Terminated -> CardTransactionError.TransactionResult.Terminated
                    ReaderErrorType.ReaderTransactionRequestNotSupported -> CardTransactionError.ReadModesNotSupported
                    ReaderErrorType.MustRemoveCard -> CardTransactionError.CardInsertion.MustRemoveCard
                    ReaderErrorType.DecimalNotSupported -> CardTransactionError.CurrencyExponentNotSupported
                    ReaderErrorType.EmvCardBlocked -> CardTransactionError.TransactionResult.Declined.Other(
                        CardTransactionError.TransactionResult.Declined.Other.Reason.EmvCardBlocked,
                        error.readerError.message
                    )

                    else -> CardTransactionError.TransactionResult.Declined.Other(
                        CardTransactionError.TransactionResult.Declined.Other.Reason.OfflineDeclined,
                        error.readerError.message
                    )
                },
                OneTimeFunction0(createVersion()) {
                    prepareForProcessingStepSource.postValue(
                        PrepareForProcessingStep(
                            error.configurableReader
                        )
                    )
                },
                logContextFactory
            )
    }

    /**
     * Runs after every property initializer above, so the whole chain already exists when the
     * first step is set. Because this uses the synchronous setter, the object must be constructed
     * on the main thread.
     */
    init {
        requireDeviceStepSource.value = RequireDeviceStep(isAbortedProvider, createVersion(), logContextFactory)
    }

    /**
     * Throws when the current stage or a final state has disabled abort. aborted is set before
     * abortEvent.call(), so guards reached during the abort already return empty LiveData.
     */
    @Throws(CannotAbortException::class)
    override fun abort() {
        if (!canAbort) {
            throw CannotAbortException()
        }
        aborted = true
        canAbort = false
        abortEvent.call()
    }

    /**
     * Exposes the merged reader status, which starts from the NotConnected source until a reader
     * reports its own status.
     */
    override val readerStatus: LiveData<ReaderStatus>
        get() = readerStatusLive

    /**
     * Consumers observe this stream; a retry lambda inside a RecoverableError continues the same
     * transaction instead of creating a new one.
     */
    override val transactionState: LiveData<CardTransactionState>
        get() = transactionStateSource
}
