package com.ixvaza.payments.transaction.core.transaction.card.step.onlineProcess

import com.ixvaza.reader.model.card.TransactionCard
import com.ixvaza.reader.reader.Reader

/**
 * An approved online step: the processor's result, the card as the reader approved it, the
 * confirmation it was sent with and the reader to disconnect.
 */
data class OnlineProcessCompletedSuccessfully<T, C>(
    val transactionResult: T,
    val transactionCard: TransactionCard,
    val confirmation: C,
    val reader: Reader
)
