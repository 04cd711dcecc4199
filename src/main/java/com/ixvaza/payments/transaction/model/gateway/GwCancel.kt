package com.ixvaza.payments.transaction.model.gateway

import org.joda.time.DateTime

/**
 * Like GwSale, plus parentRefNumber: the refNumber of the sale it applies to.
 */
data class GwCancel(
    val applicationKey: String,
    val billingInfo: GwBillingInfo,
    val context: GwContext,
    val date: DateTime,
    val merchant: GwMerchant,
    val parentRefNumber: String,
    val paymentMethod: GwPaymentMethod,
    val refNumber: String,
    val terminalId: String,
    val timeZone: String,
    val externalData: String?
)
