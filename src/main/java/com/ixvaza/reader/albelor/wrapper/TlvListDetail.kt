/*
 * Writes the whole TLV list as one entry through logSensitive rather than log, and an empty list
 * is still passed on.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.cps.others.tlv.Tlv

internal class TlvListDetail(private val tlvList: List<Tlv>): (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        logElement.logSensitive("TlvList:", tlvList)
    }
}
