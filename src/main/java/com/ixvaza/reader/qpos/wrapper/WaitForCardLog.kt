/*
 * Logs the two QPOSService calls that start waiting for a card. The requested mode and timeout go
 * into a lower child entry. One child entry then lists setCardTradeMode and doCheckCard, each
 * followed by its own argument.
 */
package com.ixvaza.reader.qpos.wrapper

import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.dspread.model.DspreadCardTradeMode

/**
 * Inputs first, then setCardTradeMode and doCheckCard as siblings in call order.
 */
internal class WaitForCardLog(
    private val mode: DspreadCardTradeMode,
    private val timeout: Int,
    private val cardTradeMode: QPOSService.CardTradeMode
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.withLowerChild {
            log("Mode:", mode)
            log("Timeout:", timeout)
        }
        element.withChild {
            log("Calling QPOSService.setCardTradeMode")
            withLowerChild { log("CardTradeMode:", cardTradeMode) }
            // The same timeout is logged again, here as the doCheckCard argument.
            log("Calling QPOSService.doCheckCard")
            withLowerChild { log("Timeout:", timeout) }
        }
    }
}
