/*
 * Reader device details; battery charge is optional, while model and serial are required.
 */
package com.ixvaza.payments.transaction.model.gateway

data class GwDevice(
    val batteryCharge: Double?,
    val model: GwReaderType,
    val serial: String
)
