package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

/**
 * Logging scope for applying a terminal configuration.
 *
 * Logging behavior:
 * - Nests a [TerminalConfigJsonLogger] as a lower child,
 *   then an [UpdateTerminalEmvConfigScope] as a child.
 */
internal class TerminalConfigScope(
    private val json: String,
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.nestTerminalConfig()
    }

    private fun logJsonConfiguration(logElement: LogElement) {
        logElement.apply {
            withLowerChild(TerminalConfigJsonLogger(json))
        }
    }

    private fun LogElement.nestTerminalConfig() {
        // The JSON is logged under this element first; the updateTerminalEmvConfig scope then logs
        // the same string again as its payload.
        logJsonConfiguration(this)
        withChild(UpdateTerminalEmvConfigScope(json))
    }
}
