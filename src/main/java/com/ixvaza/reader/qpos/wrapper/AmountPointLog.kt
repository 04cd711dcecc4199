/*
 * Logs the amount-point flag as a label plus value pair, passing the Boolean through unchanged.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class AmountPointLog(
    private val amountPoint: Boolean,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) =
        logAmountPoint(element)

    private fun logAmountPoint(element: LogElement) =
        element.log("Amount point:", amountPoint)
}
