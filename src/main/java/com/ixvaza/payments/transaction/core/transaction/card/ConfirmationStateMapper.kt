/*
 * Exposes a confirmation step's transaction-state LiveData as a function object, returning the
 * step's own stream rather than a new one, so observers see the step's updates directly.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import androidx.lifecycle.LiveData
import com.ixvaza.payments.transaction.core.transaction.card.step.confirmCard.ConfirmationStep
import com.ixvaza.payments.transaction.transaction.card.CardTransactionState

internal object ConfirmationStateMapper :
    (ConfirmationStep) -> LiveData<CardTransactionState.ConfirmTransaction> {
    override fun invoke(step: ConfirmationStep): LiveData<CardTransactionState.ConfirmTransaction> {
        return step.transactionState
    }
}
