/*
 * Payment result; unlike cancel and refund, its authorization code is non-null.
 */
package com.ixvaza.payments.transaction.model.transaction

data class PaymentResponseData(val authorizationCode: String)
