/*
 * Logs a fixed "Decoding Tlvs" message first, then hands the same list to TlvListDetail through
 * withLowerChild.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.cps.others.tlv.Tlv

internal class TlvListLog(private val tlvList: List<Tlv>) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        logElement.log("Decoding Tlvs")
        logElement.withLowerChild(TlvListDetail(tlvList))
    }
}
