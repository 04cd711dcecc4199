/*
 * Contract for turning an approved gateway response of type T, with its card, confirmation and
 * transaction data, into an approved transaction state. C restricts the confirmation to a
 * CardTransactionConfirmation subtype.
 */
package com.ixvaza.payments.transaction.core.processor.gateway.converter

import com.ixvaza.payments.transaction.model.TransactionData
import com.ixvaza.payments.transaction.model.transaction.card.CardTransactionConfirmation
import com.ixvaza.payments.transaction.transaction.card.CardTransactionState
import com.ixvaza.reader.model.card.TransactionCard

interface TransactionProcessorApprovalConverter<T, C : CardTransactionConfirmation> {

    fun convertToTransactionResult(
        approvedTxData: T,
        transactionCard: TransactionCard,
        confirmation: C,
        txData: TransactionData
    ) : CardTransactionState.TransactionApproved
}
