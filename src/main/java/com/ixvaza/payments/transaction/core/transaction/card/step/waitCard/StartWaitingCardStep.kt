/*
 * Waits for a card on the configured reader using a request built once from the read config and
 * transaction data. Reader errors become StartWaitingCardStepError values. Success results go to
 * onReaderResult: MustGoOnline ends the step at once. MustSelectEmvApp posts a SelectEmvApp state
 * on transactionState and leaves the returned live data empty until the chosen app's result flows
 * back through the same handling.
 */
package com.ixvaza.payments.transaction.core.transaction.card.step.waitCard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.function.OneTimeFunction1
import com.ixvaza.cps.utils.general.versionmanager.Version
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.mapWhenError
import com.ixvaza.cps.utils.operations.switchMapWhenSuccess
import com.ixvaza.cps.utils.viewModel.replicate
import com.ixvaza.payments.transaction.core.transaction.card.step.TransactionStep
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader
import com.ixvaza.payments.transaction.model.TransactionData
import com.ixvaza.payments.transaction.model.transaction.card.ReadConfig
import com.ixvaza.payments.transaction.transaction.card.CardTransactionState
import com.ixvaza.reader.model.ReaderResult
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.reader.ReaderTransactionRequest

class StartWaitingCardStep(
    private val mIsTxAborted: () -> Boolean,
    val version: Version,
    val configurableReader: ConfigurableReader,
    val readerInfo: ReaderInfo,
    private val readConfig: ReadConfig,
    private val txData: TransactionData,
    private val logContextFactory: LogContextFactory
) : TransactionStep {

    /**
     * The abort check itself travels in mIsTxAborted, which is handed to the SelectEmvApp state.
     */
    override fun canAbort() = true

    /**
     * Only onMustSelectEmvApp writes here, so observers see the app-selection prompt on this
     * stream and not in the operation result.
     */
    private val mutableTransactionState = MutableLiveData<CardTransactionState>()
    val transactionState: LiveData<CardTransactionState>
        get() = mutableTransactionState


    /**
     * Built at construction, so every call to startWaitingCard sends the same request.
     */
    private val request = with(ReaderTransactionRequest.Builder()) {

        readConfig.readModes.forEach {
            // Only Swipe, Nfc and Chip change the builder; any other mode is skipped.
            when (it) {
                CardReadMode.Swipe -> withSwipe()
                CardReadMode.Nfc -> withNfc()
                CardReadMode.Chip -> withChip()
                else -> {}
            }
        }

        withTransactionType(txData.type)
        withCardInsertionStatus(readConfig.cardInsertionStatus)
        withTimeoutInMillis(readConfig.timeoutInMillis)
        // Only the net total is sent as the amount.
        withAmount(readConfig.transactionTotals.net)

        build()
    }

    /**
     * Errors are mapped before success is switch-mapped, so onReaderResult only ever receives
     * ReaderResult values.
     */
    fun startWaitingCard() =
        configurableReader.reader
            .startWaitingCard(request)
            .mapWhenError { onWaitingResultError(it) }
            .switchMapWhenSuccess { onReaderResult(it) }

    private fun onWaitingResultError(readerError: ReaderError) =
        Operation.Error<StartWaitingCardStepError, ReaderResult>(
            StartWaitingCardStepError(
                readerError,
                configurableReader,
                readerInfo,
                readConfig
            )
        )

    private fun onReaderResult(
        readerResult: ReaderResult
    ): LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>> =
        when (readerResult) {
            is ReaderResult.MustSelectEmvApp -> onMustSelectEmvApp(readerResult)
            is ReaderResult.MustGoOnline -> MutableLiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>>(
                Operation.Success(
                    StartCardWaitingResult(
                        configurableReader,
                        readerResult,
                        readerInfo,
                        readConfig
                    )
                )
            )
            else -> error("not valid wait card result: $readerResult")
        }

    private fun onMustSelectEmvApp(
        readerResult: ReaderResult.MustSelectEmvApp
    ): LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>> =
        MediatorLiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>>().apply {
            // postValue allows publishing from a non-main thread; the selected app's result passes
            // through onReaderResult again, so another MustSelectEmvApp shows a new prompt.
            mutableTransactionState.postValue(CardTransactionState.SelectEmvApp(mIsTxAborted,
                readerResult.availableEmvApp,
                OneTimeFunction1(version) { selectedEmvApp ->
                    // Forward the outcome of the selected app into the returned live data
                    this.replicate(
                        readerResult.selectEmvApp(selectedEmvApp)
                            .mapWhenError { onWaitingResultError(it) }
                            .switchMapWhenSuccess { onReaderResult(it) }
                    )
                },
                logContextFactory
            ))
        }

    override fun toString(): String {
        return "${this::class.simpleName}(txData=$txData)"
    }

}
