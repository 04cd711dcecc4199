/*
 * Wraps a single TLV string in a TlvLogDetails and attaches it through withLowerChild.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

class TlvLogBlock(
    private val tlv: String
): (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            withLowerChild(TlvLogDetails(tlv))
        }

    }
}
