/*
 * Writes the reader held by a ConfigurableReader into a LogElement under the label "Reader:", as a
 * function that takes that element.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader

private class ReaderLogger(
    private val configurableReader: ConfigurableReader
) : (LogElement) -> Unit {

    override operator fun invoke(element: LogElement) {
        element.log("Reader:", configurableReader.reader)
    }
}
