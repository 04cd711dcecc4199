/*
 * Starts the card-confirmation branch of a log: each invocation attaches a confirmation-logging
 * child as a lower child, then attaches the online-process emitter as a regular child.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.confirmCard.Confirmation

internal class CardConfirmationLogStart(private val confirmation: Confirmation) : (LogElement) -> Unit {

    /**
     * Built once from the constructor's confirmation, so every invocation attaches the same child
     * object.
     */
    private val confirmationLogChild: CardConfirmationLogChild = CardConfirmationLogChild(confirmation)

    private fun LogElement.logConfirmationAndChildren() {
        this
            .withLowerChild(confirmationLogChild)
            .withChild(OnlineProcessStepEmitter)
    }

    override fun invoke(logElement: LogElement) {
        logElement.logConfirmationAndChildren()
    }
}
