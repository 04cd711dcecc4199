/*
 * Passes a LiveData of start-waiting operations through unchanged, returning the very instance it
 * receives; it fits wherever a mapping function of this type is required but no transformation is
 * wanted.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import androidx.lifecycle.LiveData
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.payments.transaction.core.transaction.card.step.waitCard.StartCardWaitingResult
import com.ixvaza.payments.transaction.core.transaction.card.step.waitCard.StartWaitingCardStepError

internal object LiveOperationIdentity : (LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>>) -> LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>> {
    override fun invoke(data: LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>>): LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>> {
        return data
    }
}
