/*
 * Holds one labelled tax amount, the item that Taxes.BreakDown sums.
 */
package com.ixvaza.payments.transaction.model

import com.ixvaza.cps.model.model.BigDecimalMoney

data class Tax(
    val amount: BigDecimalMoney,
    val label: String,
)
