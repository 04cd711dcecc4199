package com.ixvaza.cps.model.model

import java.math.BigDecimal

/**
 * Money with an exact amount; amount gives it as a Double.
 */
class BigDecimalMoney(amount: BigDecimal, currency: MaterialCurrency) :
    MaterialMoney(amount.toDouble(), currency) {
    val moneyAmount: BigDecimal = amount

    override fun toString(): String = "$moneyAmount ${currency.numericCode}"
}
