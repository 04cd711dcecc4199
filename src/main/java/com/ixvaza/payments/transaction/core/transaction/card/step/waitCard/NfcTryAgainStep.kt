/*
 * Retries an NFC read on the reader and turns the outcome into the wait-card step's result types.
 * tryAgain() maps reader failures to StartWaitingCardStepError. On success it switches to a
 * LiveData holding a StartCardWaitingResult, but only when the reader answers MustGoOnline; any
 * other reader result throws IllegalStateException. The readerInfo and readConfig passed to the
 * constructor are copied into both the success values and the error values.
 */
package com.ixvaza.payments.transaction.core.transaction.card.step.waitCard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.general.versionmanager.Version
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.mapWhenError
import com.ixvaza.cps.utils.operations.switchMapWhenSuccess
import com.ixvaza.payments.transaction.core.transaction.card.step.TransactionStep
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader
import com.ixvaza.payments.transaction.model.transaction.card.ReadConfig
import com.ixvaza.payments.transaction.transaction.card.CardTransactionState
import com.ixvaza.reader.model.ReaderResult
import com.ixvaza.reader.model.operation.ReaderError

class NfcTryAgainStep(
    val version: Version,
    val configurableReader: ConfigurableReader,
    val readerInfo: ReaderInfo,
    private val readConfig: ReadConfig
) : TransactionStep {
    private val _transactionState = MutableLiveData<CardTransactionState>()

    override fun canAbort(): Boolean {
        return true
    }

    val transactionState: LiveData<CardTransactionState>
        get() {
            return _transactionState
        }

    fun tryAgain(): LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>> {
        val readerResultOperation = configurableReader.reader.nfcTryAgain()
        // Only the error side is converted here; the success side is still a ReaderResult, which
        // is why toWaitingError keeps ReaderResult as its success type.
        val waitingErrorOperation = readerResultOperation.mapWhenError {
            it.toWaitingError()
        }

        // Only a successful ReaderResult reaches startCardWaiting.
        return waitingErrorOperation.switchMapWhenSuccess {
            startCardWaiting(it)
        }
    }

    private fun startCardWaiting(readerResult: ReaderResult): LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>> =
        when (readerResult) {
            is ReaderResult.MustGoOnline -> {
                // The LiveData is created already holding its value, so observers receive the
                // Success as soon as they attach.
                MutableLiveData(
                    Operation.Success(
                        StartCardWaitingResult(
                            readerResult = readerResult,
                            configurableReader = configurableReader,
                            readerInfo = readerInfo,
                            readConfig = readConfig
                        )
                    )
                )
            }

            else -> throw IllegalStateException("not valid wait card result: $readerResult")
        }


    /**
     * Wraps this reader error with the step's reader, readerInfo and readConfig, so error handlers
     * get the same context as a success.
     */
    private fun ReaderError.toWaitingError(): Operation.Error<StartWaitingCardStepError, ReaderResult> =
        Operation.Error(
            StartWaitingCardStepError(
                readerError = this,
                configurableReader = configurableReader,
                readerInfo = readerInfo,
                readConfig = readConfig
            )
        )
}
