/*
 * Logs a configurable reader as two entries when invoked: the reader object under a "Reader:"
 * label, then its configuration interpolated into a single string.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader

internal class ConfigurableReaderLogChild(private val configurableReader: ConfigurableReader) : (LogElement) -> Unit {


    private fun LogElement.logReaderAndConfiguration() {
        this.log("Reader:", configurableReader.reader)
        this.log("Configuration: ${configurableReader.configuration}")
    }

    override fun invoke(logElement: LogElement) {
        logElement.logReaderAndConfiguration()
    }
}
