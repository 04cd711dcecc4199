/*
 * Records a call to QPOSService.sendOnlineProcessResult: a fixed call line, then a TlvValueLog for
 * the TLV string, which that class writes through logSensitive rather than log.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class SendOnlineCallLog(
    private val tlv: String,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) =
        logSendOnlineProcessResult(element)

    private fun logSendOnlineProcessResult(element: LogElement) {
        element.log("Calling QPOSService.sendOnlineProcessResult")
        element.withLowerChild(tlv = tlv)
    }

    private fun LogElement.withLowerChild(tlv: String) = withLowerChild(TlvValueLog(tlv))

}
