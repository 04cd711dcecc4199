/*
 * The merchant sent with each sale, refund and cancel. Only id is required, and fiid and
 * logicalNetwork default to null.
 */
package com.ixvaza.payments.transaction.model.gateway

import java.io.Serializable

data class GwMerchant(
    val id: String,
    val type: Type?,
    val name: String?,
    val fiid: String? = null,
    val logicalNetwork: String? = null
) : Serializable {
    enum class Type {
        Aggregator,
        Seller
    }
}
