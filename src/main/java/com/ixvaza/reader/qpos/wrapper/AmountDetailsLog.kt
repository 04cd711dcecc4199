/*
 * Writes the amount, currency code and transaction type of a payment as three interpolated lines
 * onto the LogElement passed to invoke.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.reader.dspread.model.DspreadTransactionType

internal class AmountDetailsLog(
    private val money: BigDecimalMoney,
    private val transactionType: DspreadTransactionType,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) =
        logAmountDetails(element)

    private fun logAmountDetails(element: LogElement) {
        // Unlike SetAmountDetailsLog, the amount here goes through plain log, not logSensitive.
        element.log("Amount: ${money.amount}")
        element.log("CurrencyCode: ${money.currency.code}")
        element.log("TransactionType: $transactionType")
    }
}
