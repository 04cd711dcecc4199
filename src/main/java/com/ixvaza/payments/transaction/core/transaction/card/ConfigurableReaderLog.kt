/*
 * Writes a ConfigurableReader into a LogElement. The reader and its configuration go into a lower
 * child first. A following child then records that the connect step is being emitted, and the same
 * two values are repeated beneath it.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader

internal class ConfigurableReaderLog(private val reader: ConfigurableReader) : (LogElement) -> Unit{
    override fun invoke(logElement: LogElement) {
        logElement.logReaderStart()
    }


    private fun LogElement.logReaderStart() {
        // withChild is chained onto the result of withLowerChild, so the emission note is attached
        // after the reader details.
        withLowerChild {
            log("Reader:", reader.reader)
            log("Configuration: ${reader.configuration}")

        }.withChild {
            log("Emitting ConnecteReaderStep")
                .withLowerChild {
                    log("Reader:", reader.reader)
                    log("Configuration: ${reader.configuration}")
                }
        }
    }
}
