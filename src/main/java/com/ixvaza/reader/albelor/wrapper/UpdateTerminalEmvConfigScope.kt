package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

/**
 * Logging scope for the updateTerminalEmvConfig call.
 *
 * Logging behavior:
 * - Logs the call and nests a [TerminalEmvCfgDataLogger] as a lower child.
 */
internal class UpdateTerminalEmvConfigScope(
    private val json: String,
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.callUpdateTerminalEmvConfig()
    }

    private fun LogElement.callUpdateTerminalEmvConfig() {
        // The call line comes first so the nested payload appears under it; both run on the same
        // element.
        log("Calling MPOSService.updateTerminalEmvConfig")
        withLowerChild(TerminalEmvCfgDataLogger(json))
    }
}
