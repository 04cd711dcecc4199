/*
 * Stateless singleton that writes one fixed message saying StartWaitingCardStep is being emitted.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement

internal object StartWaitingCardLogger : (LogElement) -> Unit {

    override operator fun invoke(element: LogElement) {
        element.log("Emitting StartWaitingCardStep")
    }
}
