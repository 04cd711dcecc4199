package com.ixvaza.payments.transaction.model.gateway

/**
 * The gateway's error answer: the HTTP status and the first entry of its error list.
 */
data class GwProcessError(
    val statusCode: Int,
    val code: String? = null,
    val message: String? = null,
    val link: String? = null
)
