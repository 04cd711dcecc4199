/*
 * Defines a serializable money-rounding contract and a factory that picks the rounding strategy
 * for each TYPE.
 */
package com.ixvaza.cps.model.utils

import com.ixvaza.cps.model.model.MaterialMoney
import java.io.Serializable

interface MoneyRounder : Serializable {
    enum class TYPE {
        DEFAULT, INT;
    }

    fun round(money: MaterialMoney): MaterialMoney

    companion object {
        fun create(type: TYPE): MoneyRounder =
            when (type) {
                // DEFAULT relies on the constructor's default DefaultRounder, while INT passes in
                // IntRounder.
                TYPE.DEFAULT -> DefaultMoneyRounder()
                TYPE.INT -> DefaultMoneyRounder(IntRounder())
            }
    }
}
