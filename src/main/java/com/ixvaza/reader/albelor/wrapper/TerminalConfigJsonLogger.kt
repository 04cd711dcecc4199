package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

/**
 * Logger for the terminal configuration JSON.
 *
 * Logging behavior:
 * - Logs the configuration payload as-is.
 */
internal class TerminalConfigJsonLogger(private val json: String) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logTerminalConfigJson()
    }

    private fun LogElement.logTerminalConfigJson() {
        // Uses plain log, not logSensitive; the string is passed whole with no trimming.
        log("terminalConfigurationJson:", json)
    }
}
