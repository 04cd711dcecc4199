/*
 * Groups logging of an online process result: a TlvLog attached through withLowerChild, then a
 * SendOnlineCallLog through withChild, both from the same TLV string. The private extensions only
 * let named arguments pick each wrapper.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class SendOnlineResultLog(
    private val tlv: String,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) =
        logOnlineProcessResult(element)

    private fun logOnlineProcessResult(element: LogElement) {
        element.withLowerChild(tlv = tlv)
        element.withChild(tlv = tlv)
    }

    private fun LogElement.withLowerChild(tlv: String) = withLowerChild(TlvLog(tlv))
    private fun LogElement.withChild(tlv: String) = withChild(SendOnlineCallLog(tlv))
}
