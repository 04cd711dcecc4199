/*
 * Logs "Decoding Tlvs" first, then hands the possibly null Tlv list to withLowerChild inside a
 * TlvListLogDetails.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.cps.others.tlv.Tlv

class TlvListLogBlock(
    private val tlvs: List<Tlv>?
): (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            log("Decoding Tlvs")
            withLowerChild(TlvListLogDetails(tlvs))
        }
    }
}
