/*
 * Writes the tlv string as one labelled entry routed through logSensitive rather than plain log.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class TlvLog(private val tlv: String) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logTlv()
    }
    private fun LogElement.logTlv() {
        logSensitive("Tlv:", tlv)

    }
}
