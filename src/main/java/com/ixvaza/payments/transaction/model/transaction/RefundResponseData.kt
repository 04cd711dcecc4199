/*
 * Refund result carrying an authorization code that may be null.
 */
package com.ixvaza.payments.transaction.model.transaction

data class RefundResponseData(val authorizationCode: String?)
