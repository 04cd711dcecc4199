/*
 * Exposes a require-read-mode step's transaction-state LiveData as a function object, returning
 * the step's own stream unchanged so observers see the step's state updates directly.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import androidx.lifecycle.LiveData
import com.ixvaza.payments.transaction.core.transaction.card.step.requireReadMode.RequireReadModeStep
import com.ixvaza.payments.transaction.transaction.card.CardTransactionState

internal object RequireReadModeStateMapper :
    (RequireReadModeStep) -> LiveData<CardTransactionState.ReadConfigRequired> {
    override fun invoke(step: RequireReadModeStep): LiveData<CardTransactionState.ReadConfigRequired> {
        return step.transactionState
    }
}
