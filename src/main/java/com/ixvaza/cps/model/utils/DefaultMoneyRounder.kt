/*
 * Rounds only the amount of a MaterialMoney through a supplied Rounder and carries the currency
 * over unchanged.
 */
package com.ixvaza.cps.model.utils

import com.ixvaza.cps.model.model.MaterialMoney

class DefaultMoneyRounder(private val rounder: Rounder = DefaultRounder()) : MoneyRounder {

    override fun round(money: MaterialMoney): MaterialMoney =
        MaterialMoney(rounder.round(money.amount), money.currency)
}
