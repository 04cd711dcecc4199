/*
 * Starts the prepare-for-processing branch of a log: each invocation attaches, as a lower child,
 * one shared instance that logs the step given at construction, and attaches nothing else.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.prepareForProcess.PrepareForProcessingStep

internal class PrepareForProcessingLogStart(private val step: PrepareForProcessingStep) : (LogElement) -> Unit {

    private val prepareForProcessingLogChild = PrepareForProcessingLogChild(step)

    private fun LogElement.logPrepareForProcessingAndChildren() {
        this
            .withLowerChild(prepareForProcessingLogChild)
    }

    override fun invoke(logElement: LogElement) {
        logElement.logPrepareForProcessingAndChildren()
    }
}
