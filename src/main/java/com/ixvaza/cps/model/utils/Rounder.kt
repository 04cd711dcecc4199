/*
 * Rounding strategy: DefaultRounder rounds to two decimals, IntRounder to whole units.
 */
package com.ixvaza.cps.model.utils

import java.io.Serializable

interface Rounder : Serializable {
    fun round(value: Double): Double
}
