/*
 * Starts the online-process branch of a log by attaching, on each invocation, a lower child that
 * logs the step; unlike the confirmation and device starters it adds no further child.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.onlineProcess.OnlineProcessStep

internal class OnlineProcessLogStart(private val step: OnlineProcessStep<*, *>) : (LogElement) -> Unit {

    private val onlineProcessLogChild = OnlineProcessLogChild(step)

    private fun LogElement.logOnlineProcessAndChildren() {
        this
            .withLowerChild(onlineProcessLogChild)
    }

    override fun invoke(logElement: LogElement) {
        logElement.logOnlineProcessAndChildren()
    }
}
