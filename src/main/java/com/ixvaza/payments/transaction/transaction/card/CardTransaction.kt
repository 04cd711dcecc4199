package com.ixvaza.payments.transaction.transaction.card

import androidx.lifecycle.LiveData
import com.ixvaza.payments.transaction.model.TransactionData
import com.ixvaza.payments.transaction.model.exception.CannotAbortException
import com.ixvaza.reader.reader.ReaderStatus

interface CardTransaction {

    val transactionData: TransactionData

    val readerStatus: LiveData<ReaderStatus>

    /**
     * Emits each step of the transaction as a state; nothing runs until it is observed.
     */
    val transactionState: LiveData<CardTransactionState>

    /**
     * Throws CannotAbortException when the current step cannot be aborted.
     */
    @Throws(CannotAbortException::class)
    fun abort()
}
