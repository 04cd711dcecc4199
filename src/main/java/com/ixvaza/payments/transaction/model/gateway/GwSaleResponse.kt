package com.ixvaza.payments.transaction.model.gateway

/**
 * tlvs holds the processor's response tags (hex TLV) for the reader, when the gateway sends them.
 */
data class GwSaleResponse(val authorizationCode: String, val tlvs: String?)
