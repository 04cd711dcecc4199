/*
 * Card details for a gateway request, holding card data as nullable plain TLV entries and
 * sensitive-data items.
 */
package com.ixvaza.payments.transaction.model.gateway

import com.ixvaza.cps.others.tlv.Tlv

data class GwCardInfo(
    val brand: String,
    val cardType: Type,
    val cvv: String?,
    val expirationDate: String?,
    val plainTlvData: List<Tlv>?,
    val sensitiveData: List<GwSensitiveDataItem>?
) {
    /**
     * Classifies the card as credit or debit.
     */
    enum class Type {
        Credit, Debit
    }
}
