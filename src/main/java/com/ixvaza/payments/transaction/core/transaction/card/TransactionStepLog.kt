/*
 * Logs any TransactionStep through logSensitive in a lower child, labelled with the step's runtime
 * class name.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.TransactionStep

internal class TransactionStepLog(
    private val step: TransactionStep
) : (LogElement) -> Unit {

    override fun invoke(logElement: LogElement) {
        logElement.start()
    }

    fun LogElement.start(){
        withLowerChild {
            // javaClass gives the concrete subclass, so the label is that subclass's fully
            // qualified name followed by a colon.
            logSensitive("${step.javaClass.name}:",step)
        }
    }
}
