/*
 * A reversal's answer carries only an authorization code, which is never null.
 */
package com.ixvaza.payments.transaction.model.gateway

data class GwReversalResponse(val authorizationCode: String)
