/*
 * Holds a transaction's net amount, taxes and optional tip, derives the gross amount, and checks
 * currencies and sign on construction.
 */
package com.ixvaza.payments.transaction.model.transaction

import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.payments.transaction.model.Taxes
import java.math.BigDecimal

data class TransactionTotal(val net: BigDecimalMoney, val taxes: Taxes, val tip: BigDecimalMoney? = null){
    /**
     * Net plus the tax amount, in net's currency; for example, 100 + 21 gives 121, and the tip is
     * not added.
     */
    val gross = BigDecimalMoney(net.moneyAmount + taxes.amount.moneyAmount, net.currency)

    init {
        if (taxes is Taxes.BreakDown){
            if (!taxes.taxes.all { it.amount.currency.code == net.currency.code }){
                throw WrongCurrencyException()
            }
        }
        require(net.moneyAmount >= BigDecimal.ZERO)
    }
}
