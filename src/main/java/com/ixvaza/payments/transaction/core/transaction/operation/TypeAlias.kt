/*
 * Gives a short name to the task result carrying a TransactionEvent with a ReaderEventResponse.
 */
package com.ixvaza.payments.transaction.core.transaction.operation

typealias TransactionProcessorEvent = TransactionProcessorTaskResult<TransactionEvent, ReaderEventResponse>
