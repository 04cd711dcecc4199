/*
 * Logs the "Emitting PrepareForProcessingStep" message and hangs a nested child on the element
 * that log call returns, so the reader and its configuration appear beneath that message.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader

internal class PrepareForProcessingEmitter(private val configurableReader: ConfigurableReader) :
    (LogElement) -> Unit {

    /**
     * Built once from the constructor's reader, so every invocation logs the same reader.
     */
    private val configurableReaderLogNestedChild: ConfigurableReaderLogNestedChild = ConfigurableReaderLogNestedChild(configurableReader)

    private fun LogElement.emitPrepareForProcessing() {
        this.log("Emitting PrepareForProcessingStep")
            .withLowerChild(configurableReaderLogNestedChild)
    }

    override fun invoke(logElement: LogElement) {
        logElement.emitPrepareForProcessing()
    }
}
