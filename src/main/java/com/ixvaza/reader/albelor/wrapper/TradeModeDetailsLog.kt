/*
 * Logs the vendor CardTradeMode as a labelled value, passing it as a separate argument instead of
 * inside the message text.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.albelor.xpos.MPOSService

internal class TradeModeDetailsLog(
    private val cardTradeMode: MPOSService.CardTradeMode
) : (LogElement) -> Unit {
    override fun invoke(elem: LogElement) = elem.run {
        log("Mode:", cardTradeMode)
    }
}
