/*
 * Logs a ConfirmationStep under a labelled entry, nested one level below the LogElement it is
 * handed.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.confirmCard.ConfirmationStep

internal class ConfirmCardStepLog(private val step: ConfirmationStep): (LogElement) -> Unit{
    override fun invoke(logElement: LogElement) {
        logElement.logConfirmCardStart()
    }

    private fun LogElement.logConfirmCardStart(){
        // The step goes through plain log rather than logSensitive, unlike the online-process and
        // waiting-result logs.
        withLowerChild {
            log("ConfirmCardStep:",step)
        }
    }

}
