package com.ixvaza.payments.transaction.core.transaction.card.step

/**
 * A step of a card transaction; abort() is accepted only while the current step allows it.
 */
interface TransactionStep {
    fun canAbort(): Boolean
}
