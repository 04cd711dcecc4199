/*
 * Logs the currency symbol of the given money as the amount icon; only its currency is read, never
 * its amount.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.cps.model.model.BigDecimalMoney

internal class AmountIconLog(
    private val point: BigDecimalMoney,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) =
        logAmountIcon(element)

    private fun logAmountIcon(element: LogElement) =
        element.log("Amount icon:", point.currency.symbol)
}
