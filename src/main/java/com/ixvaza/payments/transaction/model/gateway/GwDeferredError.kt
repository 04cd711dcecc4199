/*
 * Error details for a gateway operation; message, code and TLV text may each be null.
 */
package com.ixvaza.payments.transaction.model.gateway

data class GwDeferredError(
    val message: String?,
    val code: String?,
    val tlvs: String?
)
