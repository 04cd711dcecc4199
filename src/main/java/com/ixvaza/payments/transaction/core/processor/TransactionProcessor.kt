/*
 * Declares the contract for a transaction processor. One call sends card, device and reader
 * details for processing, and two more calls acknowledge or reverse the operation. Each call
 * returns LiveData carrying an Operation with either a typed error or a result.
 */
package com.ixvaza.payments.transaction.core.processor

import androidx.lifecycle.LiveData
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.payments.transaction.core.transaction.operation.TransactionProcessorResult
import com.ixvaza.payments.transaction.model.ReversalReason
import com.ixvaza.payments.transaction.model.TransactionAckError
import com.ixvaza.payments.transaction.model.TransactionProcessorError
import com.ixvaza.reader.model.card.TransactionCard

/**
 * T is the payload type inside TransactionProcessorResult, so each implementation fixes what a
 * successful process call yields.
 */
interface TransactionProcessor<T> {
    fun process(
        transactionCard: TransactionCard,
        device: Device,
        readerInfo: ReaderInfo
    ): LiveData<Operation<TransactionProcessorError, TransactionProcessorResult<T>>>
    fun acknowledgeOperation(): LiveData<Operation<TransactionAckError, Unit>>
    fun reverseOperation(reason: ReversalReason): LiveData<Operation<TransactionAckError, Unit>>
}
