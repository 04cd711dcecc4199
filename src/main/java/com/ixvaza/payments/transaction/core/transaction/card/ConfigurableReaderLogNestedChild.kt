/*
 * Writes the same two entries as ConfigurableReaderLogChild, the reader under "Reader:" and then
 * the configuration as a string, and is the child that PrepareForProcessingEmitter nests under its
 * emitted message.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader

internal class ConfigurableReaderLogNestedChild(private val configurableReader: ConfigurableReader) : (LogElement) -> Unit {


    private fun LogElement.logReaderAndConfiguration() {
        this.log("Reader:", configurableReader.reader)
        this.log("Configuration: ${configurableReader.configuration}")
    }

    override fun invoke(logElement: LogElement) {
        logElement.logReaderAndConfiguration()
    }
}
