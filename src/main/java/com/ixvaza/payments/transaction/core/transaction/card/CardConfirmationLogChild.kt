/*
 * Logs the held card confirmation as one entry labelled "CardConfirmation:" when invoked with a
 * log element, passing the confirmation object itself to the log call.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.confirmCard.Confirmation

internal class CardConfirmationLogChild(private val confirmation: Confirmation) : (LogElement) -> Unit {


    private fun LogElement.logCardConfirmation() {
        this.log("CardConfirmation:", confirmation)
    }

    override fun invoke(logElement: LogElement) {
        logElement.logCardConfirmation()
    }
}
