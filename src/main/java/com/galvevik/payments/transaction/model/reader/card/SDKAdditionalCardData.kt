/*
 * Bundles a card's brand, credit/debit type and optional CVV value.
 */
package com.galvevik.payments.transaction.model.reader.card

data class SDKAdditionalCardData(
    val cardBrand: SDKCardBrand,
    val cardType: SDKCardType,
    val cvv: String?
)
