/*
 * Writes the TLV string through logSensitive, not log; SendOnlineCallLog nests it under its call
 * line.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class TlvValueLog(
    private val tlv: String,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) =
        logTlv(element)

    private fun logTlv(element: LogElement) {
        element.logSensitive("Tlv:", tlv)
    }
}
