/*
 * Models taxes either as one total or as an itemised list whose amount is its sum.
 */
package com.ixvaza.payments.transaction.model

import com.ixvaza.cps.model.model.BigDecimalMoney
import java.math.BigDecimal

sealed class Taxes {
    abstract val amount: BigDecimalMoney

    data class Total(
        val total: BigDecimalMoney
    ) : Taxes() {
        override val amount: BigDecimalMoney
            get() = total
    }

    data class BreakDown(
        val taxes: List<Tax>,
    ) : Taxes() {
        /**
         * Computed once at construction, so an empty list throws NoSuchElementException here.
         */
        override val amount: BigDecimalMoney = taxes.sumAmounts()
        
        override fun toString() = taxes.joinToString()
    }
}

/**
 * For taxes of 1.50 and 0.25 the result is 1.75, in the first tax's currency.
 */
private fun List<Tax>.sumAmounts(): BigDecimalMoney {
    val taxListAmount = fold(BigDecimal(0)) { acc, tax ->
        acc + tax.amount.moneyAmount
    }
    return BigDecimalMoney(taxListAmount, first().amount.currency)
}
