/*
 * Passes the nullable Tlv list to logSensitive under the label "TlvList", which has no trailing
 * colon.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.cps.others.tlv.Tlv

class TlvListLogDetails(
    private val tlvs: List<Tlv>?
):(LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            logSensitive("TlvList", tlvs)
        }
    }
}
