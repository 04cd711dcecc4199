/*
 * Groups amount logging: an AmountDetailsLog summary through withLowerChild, then a
 * SetAmountCallsLog through withChild recording the setAmount, setAmountPoint and setAmountIcon
 * calls. Money and transaction type reach both children; amount and amountPoint reach only the
 * calls child.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.reader.dspread.model.DspreadTransactionType

internal class SetAmountLog(
    private val money: BigDecimalMoney,
    private val transactionType: DspreadTransactionType,
    private val amount: String,
    private val amountPoint: Boolean,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) =
        logAmountGroup(element)

    private fun logAmountGroup(element: LogElement) {
        element.withLowerChild(money = money, transactionType = transactionType)
        element.withChild(
            amount = amount,
            money = money,
            transactionType = transactionType,
            amountPoint = amountPoint
        )
    }

    private fun LogElement.withLowerChild(
        money: BigDecimalMoney,
        transactionType: DspreadTransactionType,
    ) = withLowerChild(AmountDetailsLog(money, transactionType))

    private fun LogElement.withChild(
        amount: String,
        money: BigDecimalMoney,
        transactionType: DspreadTransactionType,
        amountPoint: Boolean,
    ) = withChild(SetAmountCallsLog(amount, money, transactionType, amountPoint))
}
