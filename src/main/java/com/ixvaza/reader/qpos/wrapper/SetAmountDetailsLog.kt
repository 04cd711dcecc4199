/*
 * Logs the arguments of a setAmount call: amount and cashback through logSensitive, currency code
 * and transaction type through log.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.reader.dspread.model.DspreadTransactionType

internal class SetAmountDetailsLog(
    private val amount: String,
    private val money: BigDecimalMoney,
    private val transactionType: DspreadTransactionType,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) =
        logSetAmountDetails(element)

    private fun logSetAmountDetails(element: LogElement) {
        element.logSensitive("Amount:", amount)
        // There is no cashback field, so a literal 0 is logged on every call.
        element.logSensitive("Cashback amount:", 0)
        element.log("CurrencyCode:", money.currency.code)
        element.log("TransactionType:", transactionType)
    }
}
