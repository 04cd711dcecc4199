/*
 * Money as a Double amount; toString prints the amount, then the numeric currency code.
 */
package com.ixvaza.cps.model.model

import java.io.Serializable

open class MaterialMoney(val amount: Double, val currency: MaterialCurrency) : Serializable {
    override fun toString(): String = "$amount ${currency.numericCode}"
}
