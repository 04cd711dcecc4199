/*
 * Wraps a card brand name and maps it to and from the reader's SupportedCardBrand.
 */
package com.ixvaza.payments.transaction.model

import com.ixvaza.reader.model.card.SupportedCardBrand
import java.io.Serializable

data class CardBrand(
    val brand: String,
) : Serializable {
    val getCardBrand: SupportedCardBrand
    init {
        // Matching ignores case, so "visa" gives VISA; MASTERCARD is matched only by "MASTER", so
        // "MASTERCARD" or any other string gives UNKNOWN.
        this.getCardBrand = when (this.brand.uppercase()) {
            "AMEX" -> SupportedCardBrand.AMEX
            "VISA" -> SupportedCardBrand.VISA
            "MASTER" -> SupportedCardBrand.MASTERCARD
            else -> SupportedCardBrand.UNKNOWN
        }
    }

    companion object {
        fun fromSupportedCardBrand(supportedCardBrand: SupportedCardBrand): CardBrand? {
            return when (supportedCardBrand) {
                SupportedCardBrand.AMEX -> CardBrand("AMEX")
                SupportedCardBrand.VISA -> CardBrand("VISA")
                SupportedCardBrand.MASTERCARD -> CardBrand("MASTER")
                // UNKNOWN yields null, not a CardBrand, so a round trip through getCardBrand
                // returns the same value for the three known brands.
                SupportedCardBrand.UNKNOWN -> null
            }
        }
    }
}
