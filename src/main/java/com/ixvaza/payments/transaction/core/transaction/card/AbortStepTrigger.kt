/*
 * Turns each trigger call into a new AbortStep for the given reader and pushes it into the wrapped
 * TriggeredEvent, where observers pick it up.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.utils.viewModel.TriggeredEvent
import com.ixvaza.payments.transaction.core.transaction.card.step.TransactionStep
import com.ixvaza.payments.transaction.core.transaction.card.step.abort.AbortStep
import com.ixvaza.reader.reader.Reader

internal class AbortStepTrigger(private val event: TriggeredEvent<AbortStep>) : (TransactionStep?, Reader) -> Unit {
    override fun invoke(step: TransactionStep?, reader: Reader) = triggerAbort(step, reader)

    fun triggerAbort(step: TransactionStep?, reader: Reader) {
        // The AbortStep is built from the reader alone, so a null step still emits an abort.
        event.value = AbortStep(reader)
    }

}
