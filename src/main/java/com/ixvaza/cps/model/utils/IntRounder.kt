package com.ixvaza.cps.model.utils

import java.math.BigDecimal
import java.math.RoundingMode

/** Half up to whole units: 12.5 gives 13.0. */
class IntRounder : Rounder {
    override fun round(value: Double): Double =
        BigDecimal.valueOf(value).setScale(0, RoundingMode.HALF_UP).toDouble()
}
