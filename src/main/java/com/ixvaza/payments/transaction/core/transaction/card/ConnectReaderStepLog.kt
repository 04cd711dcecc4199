/*
 * Records a ConnectReaderStep in a lower child of the given LogElement, labelled as the
 * connect-to-reader step. It uses plain log, not the sensitive variant.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.connectReader.ConnectReaderStep

internal class ConnectReaderStepLog(private val step: ConnectReaderStep) : (LogElement) -> Unit{
    override fun invoke(logElement: LogElement) {
        logElement.logConnectReaderStart()
    }

    private fun LogElement.logConnectReaderStart() {
        withLowerChild {
            log("ConnectToReaderStep:", step)
        }
    }
}
