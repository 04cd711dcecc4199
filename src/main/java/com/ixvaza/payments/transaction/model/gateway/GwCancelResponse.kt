/*
 * A cancel's answer. Either field may be absent, unlike GwSaleResponse's authorization code.
 */
package com.ixvaza.payments.transaction.model.gateway

data class GwCancelResponse(val authorizationCode: String?, val tlvs: String?)
