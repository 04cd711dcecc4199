/*
 * Requests a ReadConfig from transactionState observers, then waits for the reader to connect
 * before returning the chosen read modes. require() returns a Loading result and publishes a
 * ReadConfigRequired state. That state's provideReadConfigFn, wrapped in OneTimeFunction1 with the
 * step's version, later runs requireReadModes against the same result object. An empty mode set
 * fails at once. Otherwise the result follows the reader's status and becomes Success when the
 * reader reports Connected. MediatorLiveData only forwards its sources while it is observed, so
 * the caller must keep observing the returned LiveData for it to resolve.
 */
package com.ixvaza.payments.transaction.core.transaction.card.step.requireReadMode

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.utils.function.OneTimeFunction1
import com.ixvaza.cps.utils.general.versionmanager.Version
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.payments.transaction.core.transaction.card.step.TransactionStep
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader
import com.ixvaza.payments.transaction.model.transaction.card.ReadConfig
import com.ixvaza.payments.transaction.transaction.card.CardTransactionState
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.model.operation.ReaderErrorType
import com.ixvaza.reader.reader.ReaderStatus

class RequireReadModeStep(
    private val mIsTxAborted : () -> Boolean,
    val version: Version,
    val configurableReader: ConfigurableReader,
    private val logContextFactory: LogContextFactory
) : TransactionStep {

    override fun canAbort(): Boolean {
        return true
    }


    fun require(): LiveData<Operation<RequireReadModeStepError, RequireReadModeStepResult>> {
        val result = MediatorLiveData<Operation<RequireReadModeStepError, RequireReadModeStepResult>>()
        // Loading is the visible state until someone invokes the published provideReadConfigFn.
        result.postValue(Operation.Loading())
        _transactionState.postValue(
            CardTransactionState.ReadConfigRequired(
                mIsTxAborted,
                provideReadConfigFn = OneTimeFunction1(version) { readConfig: ReadConfig ->
                    requireReadModes(readConfig, result)
                },
                logContextFactory = logContextFactory
            ),
        )
        return result
    }

    private fun requireReadModes(
        readConfig: ReadConfig,
        result: MediatorLiveData<Operation<RequireReadModeStepError, RequireReadModeStepResult>>,
    ) {

        // With no read modes the reader status is never observed, and the result fails with
        // ReaderTransactionRequestNotSupported.
        if (readConfig.readModes.isEmpty()) {
            val readerError = ReaderError(
                type = ReaderErrorType.ReaderTransactionRequestNotSupported,
                message = "Read config set is empty"
            )
            val error = Operation.Error<RequireReadModeStepError, RequireReadModeStepResult>(RequireReadModeStepError(readerError, configurableReader))
            result.postValue(error)
        } else {
            // The reader's status LiveData; addSource delivers its current value right away if it
            // already holds one.
            val statusSrc = configurableReader.reader.status
            // Connecting statuses are skipped; the first other status is examined and the source is
            // removed afterwards whatever its type.
            result.addSource(statusSrc) { readerStatus ->
                when (readerStatus) {
                    is ReaderStatus.Connecting -> {
                        // Returning early keeps the source attached, so a later Connected status
                        // can still complete the result.
                        return@addSource
                    }

                    is ReaderStatus.Connected -> {
                        // setValue is used because addSource callbacks run on the main thread.
                        result.value = Operation.Success(
                            value = RequireReadModeStepResult(
                                configurableReader = configurableReader,
                                readerInfo = readerStatus.readerInfo,
                                readConfig = readConfig
                            )
                        )
                    }

                    // NotConnected as the first non-Connecting status leaves the result at Loading.
                    ReaderStatus.NotConnected -> {
                        // noop
                    }
                }
                result.removeSource(statusSrc)
            }
        }
    }

    override fun toString(): String {
        // simpleName is nullable in Kotlin, so toString() turns it into a String; for this class
        // the result is "RequireReadModeStep".
        return RequireReadModeStep::class.simpleName.toString()
    }

    /**
     * Declaring this after require() is fine, because Kotlin runs property initializers during
     * construction, before any method can be called.
     */
    private val _transactionState = MutableLiveData<CardTransactionState.ReadConfigRequired>()
    val transactionState: LiveData<CardTransactionState.ReadConfigRequired> = _transactionState
}
