/*
 * Module-internal; passes the TLV string to logSensitive under the label "TlvString:" on the
 * invoked element.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class TlvStringLogDetails(
    private val tlvString: String
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            logSensitive("TlvString:", tlvString)
        }

    }
}
