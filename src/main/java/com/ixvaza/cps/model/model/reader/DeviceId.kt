package com.ixvaza.cps.model.model.reader

/** The device's Bluetooth address; toString shows it. */
data class DeviceId(val address: String)
