/*
 * Formats money as locale-aware text, either prefixed with the currency symbol or as a bare string
 * of digits. The digit-only methods build on the symbol-prefixed methods and then strip everything
 * except digits. Both money types share the same logic. Currencies with a two-digit exponent
 * always show exactly two fraction digits, and all other currencies show whole units. Amounts are
 * rounded to cents before formatting.
 */
package com.ixvaza.payments.transaction.core.transaction.converter

import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.model.model.MaterialCurrency
import com.ixvaza.cps.model.model.MaterialMoney
import com.ixvaza.cps.model.utils.MoneyConverter
import java.text.NumberFormat
import java.util.Locale

class PaymentsMoneyConverter(private val locale: Locale) : MoneyConverter {

    /**
     * Rounds half up to two decimals, for example 3.456 becomes 345.6, then 346, then 3.46.
     */
    private fun roundAmount(amount: Double) = Math.round(amount * 100) / 100.0

    override fun convertToString(money: BigDecimalMoney): String {
        // For example "$ 1,234.50" becomes "123450", so the result is in minor units when the
        // currency has two decimals.
        val moneyAux = convertToStringWithCurrency(money).replace(Regex("[^0-9]"), "")
        // The lookahead keeps the final zero, so "000" becomes "0" and "005" becomes "5".
        return moneyAux.replaceFirst(Regex("^0+(?!$)"), "")
    }

    override fun convertToString(money: MaterialMoney): String {
        val moneyAux = convertToStringWithCurrency(money).replace(Regex("[^0-9]"), "")
        return moneyAux.replaceFirst(Regex("^0+(?!$)"), "")
    }

    override fun convertToStringWithCurrency(money: BigDecimalMoney): String {
        val isTwoDecimals = money.currency.exponent == MaterialCurrency.Exponent.TWO
        val numberFormat = NumberFormat.getInstance(locale)
        numberFormat.isGroupingUsed = true

        if(isTwoDecimals) {
            numberFormat.maximumFractionDigits = 2
            numberFormat.minimumFractionDigits = 2
        } else {
            // Whole units only, for both parsing and formatting.
            numberFormat.isParseIntegerOnly = true
            numberFormat.maximumFractionDigits = 0
        }

        // With zero fraction digits, NumberFormat applies its own half-even rounding, so 2.5
        // prints as "2".
        val price = numberFormat.format(roundAmount(money.amount))
        // Trims spaces and control characters from the symbol before joining it to the price with
        // one space.
        return money.currency.symbol.trim { it <= ' ' }.toString() + " " + price
    }

    override fun convertToStringWithCurrency(money: MaterialMoney): String {
        val isTwoDecimals = money.currency.exponent == MaterialCurrency.Exponent.TWO
        val numberFormat = NumberFormat.getInstance(locale)
        numberFormat.isGroupingUsed = true
        if(isTwoDecimals) {
            numberFormat.maximumFractionDigits = 2
            numberFormat.minimumFractionDigits = 2
        } else {
            numberFormat.isParseIntegerOnly = true
            numberFormat.maximumFractionDigits = 0
        }
        val price = numberFormat.format(roundAmount(money.amount))
        return money.currency.symbol.trim { it <= ' ' }.toString() + " " + price
    }
}
