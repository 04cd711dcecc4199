package com.ixvaza.payments.transaction.model.gateway

/**
 * code is the payment plan's code, sent next to the number of installments.
 */
data class GwPaymentPlan(val installments: Int, val code: String?)
