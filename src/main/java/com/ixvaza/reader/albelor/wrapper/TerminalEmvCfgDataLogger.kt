package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

/**
 * Logger for the updateTerminalEmvConfig payload.
 *
 * Logging behavior:
 * - Logs the configuration payload as-is.
 */
internal class TerminalEmvCfgDataLogger(private val json: String) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logTerminalEmvCfgData()
    }

    private fun LogElement.logTerminalEmvCfgData() {
        // Same JSON string as TerminalConfigJsonLogger, only under the label
        // "TerminalEmvCfgData:".
        log("TerminalEmvCfgData:", json)
    }
}
