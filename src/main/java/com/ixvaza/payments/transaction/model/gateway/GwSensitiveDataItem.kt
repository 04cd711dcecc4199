/*
 * Pairs a card-data or PIN-block label with its encryption scheme.
 */
package com.ixvaza.payments.transaction.model.gateway

data class GwSensitiveDataItem(
    val label: Type,
    val scheme: GwSensitiveDataScheme
) {
    enum class Type {
        CARD_DATA,
        PINBLOCK
    }
}
