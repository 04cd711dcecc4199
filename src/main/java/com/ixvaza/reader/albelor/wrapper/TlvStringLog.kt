/*
 * Wraps the TLV string in TlvStringDetail and passes it to withLowerChild, writing no line itself.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class TlvStringLog(private val tlvString: String): (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        logElement.withLowerChild(TlvStringDetail(tlvString))
    }
}
