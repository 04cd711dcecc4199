/*
 * Logs the QPOSService.Display value under the label "Display:" on the LogElement it is invoked
 * with.
 */
package com.ixvaza.reader.qpos.wrapper

import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogElement

class DisplayLogDetails(
    private val display: QPOSService.Display
):(LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            log("Display:",display)
        }
    }
}
