package com.ixvaza.payments.transaction.core.transaction.card.step.confirmCard

import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader
import com.ixvaza.payments.transaction.model.transaction.TransactionTotal
import com.ixvaza.payments.transaction.model.transaction.card.CardTransactionConfirmation
import com.ixvaza.reader.model.ReaderResult

/**
 * The user's confirmation with everything the online step needs.
 */
data class Confirmation(
    val confirmation: CardTransactionConfirmation,
    val transactionTotal: TransactionTotal,
    val configurableReader: ConfigurableReader,
    val readerResult: ReaderResult.MustGoOnline,
    val readerInfo: ReaderInfo
)
