/*
 * Records the MPOSService.setCardTradeMode call and nests the requested card trade mode beneath it
 * as a lower child through TradeModeDetailsLog.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.albelor.xpos.MPOSService

internal class SetTradeModeCallLog(
    private val cardTradeMode: MPOSService.CardTradeMode
) : (LogElement) -> Unit {
    override fun invoke(elem: LogElement): Unit = elem.run {
        log("Calling MPOSService.setCardTradeMode")
        withLowerChild(TradeModeDetailsLog(cardTradeMode))
    }
}
