/*
 * Billing data for a gateway request; extra amounts such as tips are optional and default to null.
 */
package com.ixvaza.payments.transaction.model.gateway

import com.ixvaza.payments.transaction.model.Taxes
import java.math.BigDecimal

data class GwBillingInfo(
    val currencyCode: String,
    val net: BigDecimal,
    val taxes: Taxes,
    val ticketNumber: String?,
    val amounts: List<GwAmount>? = null
)
