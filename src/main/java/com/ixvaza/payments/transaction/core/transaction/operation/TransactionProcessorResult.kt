/*
 * Pairs the reader response with a typed payload from a transaction processing step.
 */
package com.ixvaza.payments.transaction.core.transaction.operation

import com.ixvaza.cps.model.model.transaction.online.ReaderResponse

data class TransactionProcessorResult<T>(
    val readerResponse: ReaderResponse,
    val data: T,
)
