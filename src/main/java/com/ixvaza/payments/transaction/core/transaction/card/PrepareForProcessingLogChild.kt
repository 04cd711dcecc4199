/*
 * Logs a prepare-for-processing step as one entry labelled "PrepareForProcessingStep:", handing
 * the step object itself to the log call each time it is invoked.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.prepareForProcess.PrepareForProcessingStep

internal class PrepareForProcessingLogChild(private val step: PrepareForProcessingStep) : (LogElement) -> Unit {

    private fun LogElement.logPrepareForProcessingStep() {
        this.log("PrepareForProcessingStep:", step)
    }

    override fun invoke(logElement: LogElement) {
        logElement.logPrepareForProcessingStep()
    }
}
