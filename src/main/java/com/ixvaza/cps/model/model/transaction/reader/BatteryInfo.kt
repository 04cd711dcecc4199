package com.ixvaza.cps.model.model.transaction.reader

/** percentage runs from 0.0 to 1.0. */
data class BatteryInfo(val percentage: Double?, val isCharging: Boolean)
