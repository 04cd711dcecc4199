/*
 * Module-internal block that wraps a TLV string in a TlvStringLogDetails and attaches it through
 * withLowerChild.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class TlvStringLogBlock(
    private val tlvString: String
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            withLowerChild(TlvStringLogDetails(tlvString))
        }
    }
}
