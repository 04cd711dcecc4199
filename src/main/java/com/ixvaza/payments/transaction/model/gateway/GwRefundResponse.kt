/*
 * A refund's answer, shaped like GwCancelResponse, with both fields nullable.
 */
package com.ixvaza.payments.transaction.model.gateway

data class GwRefundResponse(val authorizationCode: String?, val tlvs: String?)
