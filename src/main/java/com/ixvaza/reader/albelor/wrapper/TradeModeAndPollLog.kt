/*
 * Groups the logs for setting a trade mode and polling for a card. The reader-level mode and the
 * timeout go to a lower child first. The setCardTradeMode and doPollCard call logs then follow as
 * sibling children, and the same timeout feeds both the first and last child.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.dspread.model.DspreadCardTradeMode
import com.albelor.xpos.MPOSService

internal class TradeModeAndPollLog(
    private val mode: DspreadCardTradeMode,
    private val timeout: Int,
    private val cardTradeMode: MPOSService.CardTradeMode
) : (LogElement) -> Unit {
    override fun invoke(elem: LogElement) = elem.run {
        withLowerChild(TradeModeAndTimeoutLog(mode,timeout))
        withChild(SetTradeModeCallLog(cardTradeMode))
        withChild(PollCardCallLog(timeout))
    }
}
