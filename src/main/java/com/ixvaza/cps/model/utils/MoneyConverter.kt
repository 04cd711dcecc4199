/*
 * Formats money held as BigDecimalMoney or MaterialMoney. Each type can become a digits-only
 * string or a string that also carries the currency.
 */
package com.ixvaza.cps.model.utils

import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.model.model.MaterialMoney

interface MoneyConverter {
    /** Digits only, e.g. "123450" for 1,234.50. */
    fun convertToString(money: BigDecimalMoney): String
    fun convertToString(money: MaterialMoney): String
    fun convertToStringWithCurrency(money: BigDecimalMoney): String
    fun convertToStringWithCurrency(money: MaterialMoney): String
}
