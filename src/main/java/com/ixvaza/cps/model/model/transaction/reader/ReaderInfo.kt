package com.ixvaza.cps.model.model.transaction.reader

import com.ixvaza.cps.model.model.reader.ReaderModel

/** id is the reader's name. */
data class ReaderInfo(
    val serial: String?,
    val id: String?,
    val firmware: String,
    val hardwareVersion: String,
    val model: ReaderModel,
    val batteryInfo: BatteryInfo?
)
