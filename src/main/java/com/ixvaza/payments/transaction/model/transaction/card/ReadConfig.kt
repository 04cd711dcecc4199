package com.ixvaza.payments.transaction.model.transaction.card

import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.reader.CardInsertionStatus
import com.ixvaza.payments.transaction.model.transaction.TransactionTotal

/**
 * What the reader waits for: the read modes, how long, whether a card is already inserted, and the
 * totals shown on the reader.
 */
data class ReadConfig(
    val timeoutInMillis: Long,
    val readModes: Set<CardReadMode>,
    val cardInsertionStatus: CardInsertionStatus,
    val transactionTotals: TransactionTotal
)
