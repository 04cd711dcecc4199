/*
 * Writes the raw TLV string under the "TlvString:" label through logSensitive rather than log.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class TlvStringDetail(private val tlvString: String): (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        logElement.logSensitive("TlvString:", tlvString)
    }
}
