/*
 * Asks the user to confirm a card that the reader says must go online. confirm posts a
 * ConfirmTransaction state that carries the card and one-time accept and reject callbacks. It
 * returns a LiveData that stays Loading until one of those callbacks fires. Accepting runs
 * validate, which yields either the Confirmation for the online step or an InvalidParameter error
 * carrying a factory for a fresh step. Rejecting yields Rejected with the reader. Every callback
 * is tied to this step's version, so once that version is no longer valid, calling it throws
 * instead of posting.
 */
package com.ixvaza.payments.transaction.core.transaction.card.step.confirmCard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.model.model.transaction.TransactionType
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.function.OneTimeFunction0
import com.ixvaza.cps.utils.function.OneTimeFunction1
import com.ixvaza.cps.utils.general.versionmanager.Version
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.payments.transaction.core.transaction.card.step.TransactionStep
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader
import com.ixvaza.payments.transaction.model.transaction.TransactionTotal
import com.ixvaza.payments.transaction.model.transaction.card.CardTransactionConfirmation
import com.ixvaza.payments.transaction.transaction.card.CardTransactionState
import com.ixvaza.reader.model.ReaderResult
import java.math.BigDecimal

class ConfirmationStep(
    private val isTxAborted: () -> Boolean,
    private val version: Version,
    private val configurableReader: ConfigurableReader,
    private val readerResult: ReaderResult.MustGoOnline,
    private val readerInfo: ReaderInfo,
    private val transactionTotal: TransactionTotal,
    private val transactionType: TransactionType,
    private val logContextFactory: LogContextFactory
) : TransactionStep {
    /**
     * Written with postValue, which LiveData accepts from any thread, so the user's callbacks need
     * not run on the main thread.
     */
    private val mutableTransactionState = MutableLiveData<CardTransactionState.ConfirmTransaction>()
    val transactionState: LiveData<CardTransactionState.ConfirmTransaction>
        get() = mutableTransactionState

    /**
     * Confirmation can be aborted at any point.
     */
    override fun canAbort(): Boolean = true

    /**
     * Posts the confirmation state for the transaction type and stays Loading until the user
     * confirms or rejects through it.
     */
    fun confirm(): LiveData<Operation<ConfirmationError, Confirmation>> {
        // Starts at Loading; only a callback from the posted state replaces it.
        val result = MutableLiveData<Operation<ConfirmationError, Confirmation>>(Operation.Loading())
        // Shared by all three branches; it runs at most once, and only while version is valid,
        // otherwise it throws FunctionWasConsumedException.
        val reject = OneTimeFunction0(version) { result.postValue(Operation.Error(ConfirmationError.Rejected(configurableReader))) }
        val card = readerResult.card
        // Each branch types its accept callback to the matching confirmation subclass, so a Sale
        // state can only be answered with a Sale confirmation.
        mutableTransactionState.postValue(
            when (transactionType) {
                TransactionType.Sale -> CardTransactionState.ConfirmTransaction.Sale(
                    isTxAborted, card, OneTimeFunction1(version) { c: CardTransactionConfirmation.Sale -> result.postValue(validate(c)) }, reject, logContextFactory
                )
                TransactionType.Refund -> CardTransactionState.ConfirmTransaction.Refund(
                    isTxAborted, card, OneTimeFunction1(version) { c: CardTransactionConfirmation.Refund -> result.postValue(validate(c)) }, reject, logContextFactory
                )
                TransactionType.Cancel -> CardTransactionState.ConfirmTransaction.Cancel(
                    isTxAborted, card, OneTimeFunction1(version) { c: CardTransactionConfirmation.Cancel -> result.postValue(validate(c)) }, reject, logContextFactory
                )
            }
        )
        // Returned before any user input; the outcome arrives later through the callbacks.
        return result
    }

    /**
     * The online step needs a card brand and a sale's updated amount may not be negative. An
     * invalid confirmation carries a clone of this step, so the user can confirm again.
     */
    private fun validate(confirmation: CardTransactionConfirmation): Operation<ConfirmationError, Confirmation> {
        // Checks run in order and the first failure supplies the message; e.g. a Sale with no
        // brand gets the brand message even if updatedAmount is -1.
        val message = when {
            confirmation.additionalCardData.cardBrand == null -> "Card brand is required"
            // A null updatedAmount counts as zero and passes; only Sale confirmations are checked
            // for it, so a Refund with -1 is accepted.
            confirmation is CardTransactionConfirmation.Sale && (confirmation.updatedAmount ?: BigDecimal.ZERO) < BigDecimal.ZERO ->
                "Updated amount must not be negative"
            else -> return Operation.Success(Confirmation(confirmation, transactionTotal, configurableReader, readerResult, readerInfo))
        }
        // The factory takes a new version, so the retry step's callbacks are valid again while
        // this step's callbacks stay bound to the old version.
        return Operation.Error(ConfirmationError.InvalidParameter(configurableReader, message) { newVersion ->
            ConfirmationStep(isTxAborted, newVersion, configurableReader, readerResult, readerInfo, transactionTotal, transactionType, logContextFactory)
        })
    }

    override fun toString(): String = "${ConfirmationStep::class.simpleName}(transactionType=$transactionType)"
}
