/*
 * Maps a StartWaitingCardStep to its card transaction state by returning the step's own LiveData
 * instance, so observers get that same object rather than a new one.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import androidx.lifecycle.LiveData
import com.ixvaza.payments.transaction.core.transaction.card.step.waitCard.StartWaitingCardStep
import com.ixvaza.payments.transaction.transaction.card.CardTransactionState

private object StartWaitingCardStateMapper : (StartWaitingCardStep) -> LiveData<CardTransactionState> {
    override operator fun invoke(step: StartWaitingCardStep): LiveData<CardTransactionState> {
        return step.transactionState
    }
}
