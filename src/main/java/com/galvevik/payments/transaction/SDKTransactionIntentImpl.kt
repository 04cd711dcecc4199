/*
 * Bridges a core card transaction to an SDK listener. On construction it observes the
 * transaction's reader status and state LiveData forever, maps each update to its SDK counterpart
 * and forwards it. Observation ends when an approved or non-recoverable error state arrives. abort
 * turns the core abort failure into the SDK exception.
 */
package com.galvevik.payments.transaction

import androidx.lifecycle.Observer
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.payments.transaction.model.exception.CannotAbortException
import com.ixvaza.payments.transaction.transaction.card.CardTransaction
import com.ixvaza.payments.transaction.transaction.card.CardTransactionState
import com.ixvaza.reader.reader.ReaderStatus
import com.galvevik.payments.transaction.listener.SDKTransactionListener
import com.galvevik.payments.transaction.mapper.SDKDeviceMapperCollection
import com.galvevik.payments.transaction.mapper.asSdkReaderState
import com.galvevik.payments.transaction.mapper.asSdkTransactionState
import com.galvevik.payments.transaction.model.SDKTransactionError
import com.galvevik.payments.transaction.model.SDKTransactionState
import com.galvevik.payments.transaction.model.exception.SDKCannotAbortException

internal class SDKTransactionIntentImpl(
    private val cardTransaction: CardTransaction,
    private val listener: SDKTransactionListener,
    private val mapper: SDKDeviceMapperCollection,
    private val logContextFactory: LogContextFactory,
) : SDKTransactionIntent {

    /**
     * Reader status updates are forwarded as mapped SDK reader states, with no filtering.
     */
    private val readerStatusObserver = Observer<ReaderStatus> { readerStatus ->
        listener.onReaderStateChanged(readerStatus.asSdkReaderState())
    }

    private val transactionStateObserver = object : Observer<CardTransactionState> {
        override fun onChanged(transactionState: CardTransactionState) {
            // Final states: stop observing the transaction
            if (transactionState is CardTransactionState.TransactionApproved || transactionState is CardTransactionState.NonRecoverableError) {
                cardTransaction.readerStatus.removeObserver(readerStatusObserver)
                cardTransaction.transactionState.removeObserver(this)
            }
            // Observers are detached before the listener is called, so the final state is still
            // delivered. If mapping or the listener throws, the listener gets
            // NonRecoverableError(InternalError) instead. For a non-final state the observers stay
            // attached, so later states keep arriving.
            try {
                listener.onTransactionStateChanged(
                    transactionState.asSdkTransactionState(
                        mapper,
                        logContextFactory
                    )
                )
            } catch (e: Exception) {
                listener.onTransactionStateChanged(
                    SDKTransactionState.NonRecoverableError(
                        SDKTransactionError.InternalError,
                    )
                )
            }
        }
    }

    /**
     * observeForever has no lifecycle owner, so the only detach path is the final-state branch
     * above. A transaction that never reaches one keeps both observers registered.
     */
    init {
        cardTransaction.readerStatus.observeForever(readerStatusObserver)
        cardTransaction.transactionState.observeForever(transactionStateObserver)
    }

    @Throws(SDKCannotAbortException::class)
    override fun abort() {
        // Only CannotAbortException is turned into the SDK exception; any other failure from abort
        // propagates unchanged.
        try {
            cardTransaction.abort()
        } catch (e: CannotAbortException) {
            throw SDKCannotAbortException()
        }
    }
}
