/*
 * Starts the require-read-mode branch of a log: each invocation attaches, as a lower child, a
 * single instance built at construction that logs the step, and attaches nothing else.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.requireReadMode.RequireReadModeStep

internal class RequireReadModeLogStart(private val step: RequireReadModeStep) : (LogElement) -> Unit {

    private val requireReadModeLogChild = RequireReadModeLogChild(step)

    private fun LogElement.logRequireReadModeAndChildren() {
        this
            .withLowerChild(requireReadModeLogChild)
    }

    override fun invoke(logElement: LogElement) {
        logElement.logRequireReadModeAndChildren()
    }
}
