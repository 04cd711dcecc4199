/*
 * Records a GetReaderStep in a lower child of the supplied LogElement under a "ReaderStep:" label.
 * It uses plain log rather than logSensitive.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.GetReaderStep

internal class GetReaderStepLog(private val step: GetReaderStep) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logReaderStepStart()

    }

    private fun LogElement.logReaderStepStart() {
        withLowerChild {
            log("ReaderStep:", step)
        }
    }
}
