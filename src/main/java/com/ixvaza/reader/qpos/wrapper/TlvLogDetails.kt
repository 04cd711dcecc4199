/*
 * Passes the TLV string to logSensitive rather than log, under the label "Tlv:".
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

class TlvLogDetails(
    private val tlv: String
): (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            logSensitive("Tlv:", tlv)
        }
    }
}
