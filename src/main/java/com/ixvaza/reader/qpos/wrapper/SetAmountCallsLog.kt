/*
 * Records the three amount-related QPOSService calls in order: setAmount, setAmountPoint and
 * setAmountIcon. Each fixed call line is followed by its own lower child: a SetAmountDetailsLog,
 * an AmountPointLog and an AmountIconLog. One money value feeds both the details entry and the
 * icon entry.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.reader.dspread.model.DspreadTransactionType

internal class SetAmountCallsLog(
    private val amount: String,
    private val money: BigDecimalMoney,
    private val transactionType: DspreadTransactionType,
    private val amountPoint: Boolean,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) =
        logSetAmountCalls(element)

    private fun logSetAmountCalls(element: LogElement) {
        element.log("Calling QPOSService.setAmount")
        element.withLowerChild(amount, money, transactionType)
        element.log("Calling QPOSService.setAmountPoint")
        element.withLowerChild(amountPoint = amountPoint)
        element.log("Calling QPOSService.setAmountIcon")
        element.withLowerChild(point = money)
    }

    /**
     * The three private withLowerChild overloads differ only by parameters; the named arguments at
     * the call sites pick the wrapper, so point = money builds the AmountIconLog and amountPoint
     * builds the AmountPointLog.
     */
    private fun LogElement.withLowerChild(
        amount: String,
        money: BigDecimalMoney,
        transactionType: DspreadTransactionType,
    ) = withLowerChild(SetAmountDetailsLog(amount, money, transactionType))

    private fun LogElement.withLowerChild(amountPoint: Boolean) =
        withLowerChild(AmountPointLog(amountPoint))

    private fun LogElement.withLowerChild(point: BigDecimalMoney) =
        withLowerChild(AmountIconLog(point))
}
