/*
 * Holds card details kept with a transaction, where brand and CVV may be absent.
 */
package com.ixvaza.payments.transaction.model

import java.io.Serializable

data class AdditionalCardData(
    val cardBrand: CardBrand?,
    val cardType: CardType,
    val cvv: String?,
) : Serializable
