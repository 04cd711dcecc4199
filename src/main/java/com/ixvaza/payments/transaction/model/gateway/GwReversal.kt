/*
 * Immutable data class holding reversal details, with separate refNumber and parentRefNumber
 * strings; paymentMethod is the only nullable field.
 */
package com.ixvaza.payments.transaction.model.gateway

import org.joda.time.DateTime

data class GwReversal(
    val applicationKey: String,
    val context: GwContext,
    val date: DateTime,
    val merchant: GwMerchant,
    val paymentMethod: GwPaymentMethod?,
    val parentRefNumber: String,
    val reason: Reason,
    val refNumber: String,
    val terminalId: String,
    val timeZone: String
) {

    /**
     * Fixed set of four reversal reasons.
     */
    enum class Reason {
        Timeout,
        ChipDecline,
        InvalidResponse,
        ProcessorTimeout
    }
}
