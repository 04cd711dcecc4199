package com.ixvaza.payments.transaction.model.gateway

import org.joda.time.DateTime

/**
 * A sale request to the gateway. date is sent in UTC and timeZone carries the device's offset.
 */
data class GwSale(
    val applicationKey: String,
    val billingInfo: GwBillingInfo,
    val context: GwContext,
    val date: DateTime,
    val merchant: GwMerchant,
    val paymentMethod: GwPaymentMethod,
    val refNumber: String,
    val terminalId: String,
    val timeZone: String,
    val externalData: String?
)
