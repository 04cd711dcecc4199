/*
 * Runs the online phase of a card transaction: the card goes to the processor, the processor's
 * reader response is handed back to the reader, and the card's final decision leads to an
 * acknowledgement or a reversal. process() sends processor failures to onProcessError and
 * successes to onProcessResult, which uses observeReaderContinuation to route reader errors to a
 * reversal and reader successes to handleCardDecision. Each stage returns a LiveData of Operation
 * backed by a fresh MediatorLiveData that its addSource callbacks fill. Failures and declines
 * reach the caller as OnlineProcessError values carrying configurableReader.
 */
package com.ixvaza.payments.transaction.core.transaction.card.step.onlineProcess

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.ixvaza.cps.logger.context.LogContext
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogLevel
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.doWhenCompleted
import com.ixvaza.cps.utils.operations.operationError
import com.ixvaza.cps.utils.operations.operationSuccess
import com.ixvaza.cps.utils.operations.switchMapWhenError
import com.ixvaza.cps.utils.operations.switchMapWhenSuccess
import com.ixvaza.cps.utils.viewModel.replicate
import com.ixvaza.cps.utils.viewModel.switchMap
import com.ixvaza.payments.transaction.core.processor.TransactionProcessor
import com.ixvaza.payments.transaction.core.transaction.card.step.TransactionStep
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader
import com.ixvaza.payments.transaction.core.transaction.operation.TransactionProcessorResult
import com.ixvaza.payments.transaction.model.ReversalReason
import com.ixvaza.payments.transaction.model.TransactionAckError
import com.ixvaza.payments.transaction.model.TransactionProcessorError
import com.ixvaza.payments.transaction.model.transaction.card.CardTransactionConfirmation
import com.ixvaza.reader.model.ReaderResult
import com.ixvaza.reader.model.card.TransactionCard

internal class OnlineProcessStep<T : Any, C : CardTransactionConfirmation>(
    private val txProcessor: TransactionProcessor<T>,
    val configurableReader: ConfigurableReader,
    private val readerResult: ReaderResult.MustGoOnline,
    val readerInfo: ReaderInfo,
    val confirmation: C,
    private val logContextFactory: LogContextFactory,
) : TransactionStep {

    /**
     * Built once per step instance; every log call in this class writes to this shared context.
     */
    private val logContext: LogContext =
        logContextFactory.getLogContext(
            "OnlineProcessStep",
            LogLevel.Info,
            "------------------"
        )

    /**
     * Taken from the reader result at construction and sent to the processor in process().
     */
    private val card: TransactionCard = readerResult.card

    /**
     * The step always reports that it cannot be aborted, whatever stage the online exchange has
     * reached.
     */
    override fun canAbort(): Boolean = false

    /**
     * Processor failures are replaced by onProcessError's stream, which emits only errors, so the
     * success switch sees only real processor results. The final operation is logged whatever its
     * outcome.
     */
    fun process(): LiveData<Operation<OnlineProcessError, OnlineProcessCompletedSuccessfully<T, C>>> {
        return txProcessor.process(card, configurableReader.reader.device, readerInfo)
            .switchMapWhenError(::onProcessError)
            .switchMapWhenSuccess(::onProcessResult)
            .doWhenCompleted {
                logContext.logSensitive("Completed:", it)
            }
    }

    /**
     * The returned mediator emits nothing by itself; observeReaderContinuation attaches the
     * sources that fill it.
     */
    private fun onProcessResult(result: TransactionProcessorResult<T>): LiveData<Operation<OnlineProcessError, OnlineProcessCompletedSuccessfully<T, C>>> {
        logContext.start("OnProcessResult") {
            withLowerChild {
                logSensitive("Result:", result)
            }
        }
        val mediator =
            MediatorLiveData<Operation<OnlineProcessError, OnlineProcessCompletedSuccessfully<T, C>>>()
        observeReaderContinuation(result, mediator)
        return mediator
    }

    /**
     * Even when the processor fails, its readerResponse goes to the reader so the reader can
     * finish its own flow. The reader's outcome is only logged: what gets emitted is always an
     * Error mapped from the processor error.
     */
    private fun onProcessError(error: TransactionProcessorError): LiveData<Operation<OnlineProcessError, TransactionProcessorResult<T>>> {
        logContext.start("OnProcessError") {
            withLowerChild {
                log("Error: $error")
            }
        }
        val mediator =
            MediatorLiveData<Operation<OnlineProcessError, TransactionProcessorResult<T>>>()
        // Resumes the reader with the processor error's readerResponse.
        val onlineResultObservable = readerResult.continueWithOnlineResult(error.readerResponse)
        mediator.addSource(onlineResultObservable) { operation ->
            logContext.start("ContinueWithOnlineResult Emitted") {
                withLowerChild {
                    logSensitive("Operation:", operation)
                }
            }
            // Loading emissions are skipped; each later emission from the reader sets the same
            // mapped error again.
            if (operation !is Operation.Loading) {
                // OnlineDeclined keeps the processor's code and processorCode, while the other
                // four cases become an Other error with a matching reason and the message. As an
                // expression with no else branch, this when must cover every
                // TransactionProcessorError subtype.
                val mainResult: Operation<OnlineProcessError, TransactionProcessorResult<T>> = when (error) {
                    is TransactionProcessorError.ServerError ->
                        Operation.Error<OnlineProcessError, TransactionProcessorResult<T>>(
                            OnlineProcessError.Other.serverError(
                                configurableReader,
                                error.message
                            )
                        )
                    is TransactionProcessorError.InvalidData ->
                        Operation.Error(
                            OnlineProcessError.Other.invalidData(
                                configurableReader,
                                error.message
                            )
                        )
                    is TransactionProcessorError.Unauthorized ->
                        Operation.Error(
                            OnlineProcessError.Other.unauthorized(configurableReader, error.message)
                        )
                    is TransactionProcessorError.UnableToGoOnline ->
                        Operation.Error(
                            OnlineProcessError.Other.unableToGoOnline(configurableReader, error.message)
                        )
                    is TransactionProcessorError.OnlineDeclined ->
                        Operation.Error<OnlineProcessError, TransactionProcessorResult<T>>(
                            OnlineProcessError.OnlineDeclined(
                                error.code,
                                error.processorCode,
                                configurableReader,
                                error.message
                            )
                        )
                }
                mediator.value = mainResult
            }
        }
        return mediator
    }

    private fun observeReaderContinuation(
        result: TransactionProcessorResult<T>,
        mediator: MediatorLiveData<Operation<OnlineProcessError, OnlineProcessCompletedSuccessfully<T, C>>>
    ) {
        // Resumes the reader with the processor's response; this stream's error and success sides
        // are split below.
        val readerContinueResult = readerResult.continueWithOnlineResult(result.readerResponse)

        // A reader error after processor approval means the chip rejected the online result, so
        // the operation is reversed with ChipDecline, and the reversal outcome goes to
        // onReversalResult.
        mediator.addSource(
            readerContinueResult.operationError().switchMap {
                logContext.start("readerContinueResult.error: reversing Operation")
                txProcessor.reverseOperation(ReversalReason.ChipDecline)
            }
        ) { onReversalResult(mediator, it) }

        // Reader successes are passed to handleCardDecision, and its emissions are replicated into
        // the mediator.
        mediator.replicate(
            readerContinueResult.operationSuccess().switchMap { cardWithApplicationDecision ->
                this.handleCardDecision(result, cardWithApplicationDecision)
            }
        )
    }

    /**
     * The readerResult parameter shadows the field of the same name; the branches use the decision
     * from the reader continuation, not the original MustGoOnline result.
     */
    private fun handleCardDecision(
        result: TransactionProcessorResult<T>,
        readerResult: ReaderResult
    ): LiveData<Operation<OnlineProcessError, OnlineProcessCompletedSuccessfully<T, C>>> {
        val mediator =
            MediatorLiveData<Operation<OnlineProcessError, OnlineProcessCompletedSuccessfully<T, C>>>()

        // Approved is acknowledged, and the acknowledgement's success or error is posted. Declined
        // is reversed. MustGoOnline and MustSelectEmvApp leave the mediator silent, so the step
        // emits nothing for them.
        when (readerResult) {
            is ReaderResult.CardDecision.Approved -> {
                val acknowledgeResult = txProcessor.acknowledgeOperation()
                mediator.addSource(acknowledgeResult.operationSuccess()) {
                    postSuccess(mediator, result, readerResult, it)
                }
                mediator.addSource(acknowledgeResult.operationError()) { postServerError(mediator, it) }
            }
            is ReaderResult.CardDecision.Declined -> mediator.addSource(
                txProcessor.reverseOperation(ReversalReason.ChipDecline)
            ) { postOfflineDeclined(mediator, it) }
            is ReaderResult.MustGoOnline -> {
                // No result is emitted for this reader result
            }
            is ReaderResult.MustSelectEmvApp -> {
                // No result is emitted for this reader result
            }
        }

        return mediator
    }

    /**
     * Whether the reversal succeeded or failed, the caller receives an offlineDeclined error
     * without a message; the reversal result itself is only logged.
     */
    private fun onReversalResult(
        mediator: MediatorLiveData<Operation<OnlineProcessError, OnlineProcessCompletedSuccessfully<T, C>>>,
        operation: Operation<TransactionAckError, Unit>
    ) {
        when (operation) {
            is Operation.Loading -> logContext.start("Reversing Operation")
            else -> {
                logContext.start("Operation Reversed") {
                    withLowerChild {
                        log("Result:", operation)
                    }
                }
                // Reached for any non-Loading reversal result, including Success.
                mediator.value = Operation.Error(OnlineProcessError.Other.offlineDeclined(configurableReader))
            }
        }
    }

    /**
     * The cast relies on this method being called only from the Approved branch of
     * handleCardDecision. The Unit value from the acknowledgement carries no data.
     */
    private fun postSuccess(
        mediator: MediatorLiveData<Operation<OnlineProcessError, OnlineProcessCompletedSuccessfully<T, C>>>,
        result: TransactionProcessorResult<T>,
        readerResult: ReaderResult,
        @Suppress("UNUSED_PARAMETER") unit: Unit
    ) {
        mediator.value = Operation.Success(
            OnlineProcessCompletedSuccessfully(
                result.data,
                (readerResult as ReaderResult.CardDecision.Approved).card,
                confirmation,
                configurableReader.reader
            )
        )
    }

    /**
     * An acknowledgement failure is reported as a ServerError with the ack error's message, even
     * though the processor approved the transaction.
     */
    private fun postServerError(
        mediator: MediatorLiveData<Operation<OnlineProcessError, OnlineProcessCompletedSuccessfully<T, C>>>,
        e: TransactionAckError
    ) {
        mediator.value = Operation.Error(
            OnlineProcessError.Other(
                OnlineProcessError.Other.Reason.ServerError,
                configurableReader,
                e.message
            )
        )
    }

    /**
     * Unlike the other posting methods, this one uses postValue rather than setting value
     * directly.
     */
    private fun postOfflineDeclined(
        mediator: MediatorLiveData<Operation<OnlineProcessError, OnlineProcessCompletedSuccessfully<T, C>>>,
        operation: Operation<TransactionAckError, Unit>
    ) {
        // The decline is reported once the reversal has completed, not at its Loading.
        if (operation is Operation.Loading) return
        // The message comes from the reversal error; a successful reversal gives a null message.
        mediator.postValue(
            Operation.Error(
                OnlineProcessError.Other.offlineDeclined(
                    configurableReader,
                    if (operation is Operation.Error) operation.error.message else null
                )
            )
        )
    }

    /**
     * Only the simple class name is returned, so the generic arguments do not appear.
     */
    override fun toString(): String = OnlineProcessStep::class.simpleName.toString()
}
