/*
 * Logs an updateEmvConfig call as one child entry naming the call, with a lower child holding both
 * configuration strings nested inside it.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class UpdateEmvConfigBinLog(
    private val emvAppCfg: String,
    private val emvCapkCfg: String
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.withChild {
            log("Calling QPOSService.updateEmvConfig")
            withLowerChild {
                log("EmvAppCfg:", emvAppCfg)
                log("EmvCapkCfg:", emvCapkCfg)
            }
        }
    }
}
