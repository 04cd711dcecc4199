/*
 * Wraps a QPOSService.Display value in a DisplayLogDetails and attaches it to the element through
 * withLowerChild.
 */
package com.ixvaza.reader.qpos.wrapper

import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogElement

class DisplayLogBlock(
    private val display: QPOSService.Display
):(LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            withLowerChild(DisplayLogDetails(display))
        }
    }
}
