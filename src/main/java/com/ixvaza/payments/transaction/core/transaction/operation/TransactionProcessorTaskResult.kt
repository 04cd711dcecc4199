package com.ixvaza.payments.transaction.core.transaction.operation

/**
 * A processor task's event paired with the reader's response to it.
 */
data class TransactionProcessorTaskResult<E, R>(val event: E, val response: R)
