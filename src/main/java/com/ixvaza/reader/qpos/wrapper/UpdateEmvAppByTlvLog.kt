/*
 * Logs an updateEmvAPPByTlv call. The operation type and app TLV go into a lower child entry
 * first, then a child entry names the call.
 */
package com.ixvaza.reader.qpos.wrapper

import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogElement

internal class UpdateEmvAppByTlvLog(
    private val operation: QPOSService.EMVDataOperation,
    private val appTlv: String
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.withLowerChild {
            log("OperationType:", operation)
            log("AppTlv:", appTlv)
        }
        element.withChild { log("Calling QPOSService.updateEmvAPPByTlv") }
    }
}
