/*
 * Logs an updateEMVConfigByXml call as one child entry naming the call, with the XML nested under
 * it.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class UpdateEmvConfigXmlLog(
    private val xml: String
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.withChild {
            log("Calling QPOSService.updateEMVConfigByXml")
            withLowerChild { log("Xml:", xml) }
        }
    }
}
