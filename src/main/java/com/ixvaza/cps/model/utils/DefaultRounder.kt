package com.ixvaza.cps.model.utils

import java.math.BigDecimal
import java.math.RoundingMode

/** Half up to two decimals: 12.345 gives 12.35. */
class DefaultRounder : Rounder {
    override fun round(value: Double): Double =
        BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toDouble()
}
